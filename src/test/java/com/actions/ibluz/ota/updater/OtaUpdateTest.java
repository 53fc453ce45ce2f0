/*
 * Runs OTAUpdater over BluzManager's custom-data channel against the speaker's OTA side. It covers
 * the firmware-version query, a full update of firmware and file parts followed by device
 * commands, a checksum failure and retry, and a suspend and resume. Before each test the updater
 * is wired both ways: frames go out through sendCustomData and come back through a custom-data
 * listener. The update listener records progress as "n/total", errors and completion in `events`,
 * and the tests compare that list exactly. The static helpers bytes, firmware, config and CONFIG
 * are shared with OtaFilesTest.
 */
package com.actions.ibluz.ota.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.actions.ibluz.manager.SpeakerHarness;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import bluz.protocol.PacketCodec.PacketBuilder;
import partmanager.PartManager;

public class OtaUpdateTest extends SpeakerHarness {
    /**
     * Parts 1 and 2 have no sub names and so take firmware data only; parts 16 and 17 accept the
     * named files.
     */
    static final String CONFIG = "<firmwareupdate>"
        + "<part id=\"1\" desc=\"brec\"><param size=\"0x10000\" needbackup=\"1\"/></part>"
        + "<part id=\"2\" desc=\"lfi\"><param size=\"0x200000\" needbackup=\"0\"/></part>"
        + "<part id=\"16\" desc=\"sounds\"><param size=\"0x1000\" needbackup=\"1\"/>"
        + "<sub name=\"alarm1.mp3\"/><sub name=\"voice.wav\"/></part>"
        + "<part id=\"17\" desc=\"more\"><param size=\"0x100\" needbackup=\"0\"/><sub name=\"alarm2.MP3\"/></part>"
        + "</firmwareupdate>";
    private final List<String> events = new ArrayList<>();
    private OTAUpdater ota;
    /**
     * -1 never matches a reported progress, so by default nothing is suspended.
     */
    private int suspendAt = -1;

    /**
     * A seeded Random makes the same size and seed give the same bytes, which lets tests rebuild
     * expected data (as after the retry below).
     */
    static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    /** A firmware file: version, module number, part count, then each part's id, length and bytes. */
    static File firmware(String name, byte[]... parts) throws IOException {
        // The first four characters become the file version and the next eight the module number;
        // each part length is written as four bytes, low first, so 1000 gives E8 03 00 00.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("V2.0MOD00002".getBytes());
        // write(int) keeps only the low byte, so the count and each id take one byte.
        out.write(parts.length);
        for (int i = 0; i < parts.length; i++) {
            out.write(i + 1);
            int n = parts[i].length;
            out.write(new byte[] { (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24) });
            out.write(parts[i]);
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    static UpdatePartConfig config() throws Exception {
        return new UpdatePartConfig(new ByteArrayInputStream(CONFIG.getBytes()));
    }

    @Before
    public void wireUpdater() {
        // Frames the updater builds go out through the manager, and frames from the device come
        // back through onReceive.
        ota = new OTAUpdater(RuntimeEnvironment.getApplication(), frame -> manager.sendCustomData(frame));
        manager.addOnCustomDataListener(frame -> ota.onReceive(frame));
    }

    private OnUpdateListener listener() {
        return new OnUpdateListener() {
            @Override
            public void onUpdateProgress(int progress, int total) {
                events.add(progress + "/" + total);
                // The speaker's resume count is 0 only until the first resume, so only the first
                // run is suspended.
                if (progress == suspendAt && speaker.ota.resumes == 0) {
                    ota.suspendUpdate();
                }
            }

            @Override
            public void onUpdateError(int errorCode) {
                events.add("error " + errorCode);
            }

            @Override
            public void onUpdateComplete() {
                events.add("complete");
            }
        };
    }

    @Test
    public void versionComesFromTheDevice() {
        ota.getFirmWareVersion(new OnCheckFirmwareListener() {
            @Override
            public void onCheckFWVersionSuccess(String machineVersion, String moduleNum) {
                events.add(machineVersion + " " + moduleNum);
            }

            @Override
            public void onCheckFWVersionError(int errCode) {
                events.add("error");
            }
        });
        loopUntil(() -> !events.isEmpty());
        assertEquals(List.of("V1.2 MOD00001"), events);
        // Fed straight to onReceive, this frame makes the pending version listener report an error
        // during the call.
        ota.onReceive(PacketBuilder.buildPacket(0x4170, 0, 0, new byte[4]));
        assertEquals(List.of("V1.2 MOD00001", "error"), events);
    }

    @Test
    public void updateSendsEveryPartWholeThenCommands() throws Exception {
        byte[] brec = bytes(1000, 1), lfi = bytes(1300, 2), sound = bytes(700, 3), extra = bytes(300, 4);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "alarm1.mp3");
        Files.write(file.toPath(), sound);
        PartManager own = new PartManager();
        own.addPart((byte) 17, extra, false);
        Update update = new Update.Builder().addFirmware(firmware("fw.OTA", brec, lfi).getPath())
            .addFile((byte) 16, file.getPath()).partConfig(config()).addPartManager(own).listener(listener()).build();
        assertEquals("V2.0", update.getFileVersion());
        assertEquals("MOD00002", update.getModuleNum());
        Update fromStream = new Update.Builder().addFirmware(new ByteArrayInputStream(
            Files.readAllBytes(firmware("fw2.OTA", brec).toPath())), RuntimeEnvironment.getApplication()).build();
        assertEquals("V2.0", fromStream.getFileVersion());

        ota.startUpdate(update);
        loopUntil(() -> events.contains("complete"));
        // Extra looper time shows that no event follows complete.
        loopFor(500);
        // Parts go in order 1, 2, 16, 17 (firmware, then file, then the added PartManager); each
        // counts 0 to total-1 over its package count (1000 bytes give 2 packages, 1300 give 3, 700
        // give 2, 300 give 1), then complete follows.
        assertEquals(List.of("0/2", "1/2", "0/3", "1/3", "2/3", "0/2", "1/2", "0/1", "complete"), events);
        assertArrayEquals(brec, speaker.ota.parts.get(1));
        assertArrayEquals(lfi, speaker.ota.parts.get(2));
        assertArrayEquals(sound, speaker.ota.parts.get(16));
        assertArrayEquals(extra, speaker.ota.parts.get(17));

        ota.confirmUpdateAndReboot();
        ota.resetMachineData();
        ota.updateVram(new byte[] { 5, 6, 7, 8 });
        // Waiting on vram, the last of the three commands, also covers the reboot and reset before
        // it.
        loopUntil(() -> speaker.ota.vram != null);
        assertEquals(1, speaker.ota.reboots);
        assertEquals(1, speaker.ota.resets);
        assertArrayEquals(new byte[] { 5, 6, 7, 8 }, speaker.ota.vram);
    }

    @Test
    public void aPackageFailingTheChecksumEndsInAnErrorAndMayBeRetried() {
        PartManager corrupt = new PartManager() {
            @Override
            public byte[] getPackageData(byte partId, int index) {
                byte[] data = super.getPackageData(partId, index);
                // Changes one byte of each package after it is built, so the device's checksum
                // check fails.
                data[4]++;
                return data;
            }
        };
        corrupt.addPart((byte) 17, bytes(600, 5), false);
        ota.startUpdate(new Update.Builder().addPartManager(corrupt).listener(listener()).build());
        loopUntil(() -> events.contains("error " + OTAUpdater.ERROR_PART_CHEKSUM_FAIL));

        PartManager whole = new PartManager();
        whole.addPart((byte) 17, bytes(600, 5), false);
        // The same updater accepts a new update after the error and delivers the data intact.
        ota.startUpdate(new Update.Builder().addPartManager(whole).listener(listener()).build());
        loopUntil(() -> events.contains("complete"));
        assertArrayEquals(bytes(600, 5), speaker.ota.parts.get(17));
    }

    @Test
    public void aSuspendedUpdateResumesWhereTheDeviceStopped() {
        byte[] data = bytes(2000, 6);
        PartManager part = new PartManager();
        part.addPart((byte) 17, data, false);
        suspendAt = 1;
        Update update = new Update.Builder().addPartManager(part).listener(listener()).build();
        ota.startUpdate(update);
        loopUntil(() -> events.contains("1/4"));
        // Three seconds with no new events show the suspended update sending nothing.
        loopFor(3000);
        assertEquals(List.of("0/4", "1/4"), events);
        ota.startUpdate(update);
        loopUntil(() -> events.contains("complete"));
        // The same Update restarted continues from where the device stopped: only 3/4 is reported
        // before complete, and the speaker saw each of the four packages once.
        assertEquals(List.of("0/4", "1/4", "3/4", "complete"), events);
        assertEquals(1, speaker.ota.resumes);
        assertEquals(List.of(1, 1, 1, 1), new ArrayList<>(speaker.ota.packagesSeen.values()));
        assertArrayEquals(data, speaker.ota.parts.get(17));
    }
}
