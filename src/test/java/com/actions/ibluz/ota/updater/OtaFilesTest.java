/*
 * Checks the OTA inputs: Update.Builder turning away bad firmware and files with exact messages,
 * UpdatePartConfig answering from the XML in OtaUpdateTest.CONFIG, and FilePartGenerator writing
 * file parts to disk. Every generator call reports through the shared listener into `results`,
 * either as a path or as "error N". Successful output arrives later, so await runs the main looper
 * until enough results exist. Failures are already in `results` when the call returns. Input files
 * go in the app files directory and hold seeded random bytes.
 */
package com.actions.ibluz.ota.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.actions.ibluz.manager.SpeakerHarness;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import partmanager.UpdatePartQueue;

@RunWith(RobolectricTestRunner.class)
public class OtaFilesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    /**
     * One listener serves every generator call, so `results` keeps success paths and error codes
     * in the order they were reported.
     */
    private final FilePartGenerator.FilePartGenerateListener listener = new FilePartGenerator.FilePartGenerateListener() {
        @Override
        public void onGenerateSuccess(String filePath) {
            results.add(filePath);
        }

        @Override
        public void onGenerateFail(int errorCode) {
            results.add("error " + errorCode);
        }
    };

    private String file(String name, int size) throws IOException {
        File file = new File(context.getFilesDir(), name);
        // Size is used both as the length and as the Random seed.
        Files.write(file.toPath(), OtaUpdateTest.bytes(size, size));
        return file.getPath();
    }

    private String builderError(Update.Builder builder) {
        return assertThrows(IllegalArgumentException.class, builder::build).getMessage();
    }

    @Test
    public void builderRejectsWhatCannotBeSent() throws Exception {
        assertEquals("firmware not exists",
            assertThrows(IllegalArgumentException.class, () -> new Update.Builder().addFirmware("/no/such.OTA")).getMessage());
        // A five-byte junk file and a firmware whose part ids the config does not know both give
        // this same message.
        String invalid = "Init firmware fail, invalid firmware file.";
        assertEquals(invalid, builderError(new Update.Builder().addFirmware(file("junk.OTA", 5))));
        // firmware() numbers parts 1 to 3, and the config has no part 3.
        File unknownPart = OtaUpdateTest.firmware("three.OTA", new byte[4], new byte[4], new byte[4]);
        assertEquals(invalid, builderError(new Update.Builder().addFirmware(unknownPart.getPath()).partConfig(OtaUpdateTest.config())));
        assertEquals("file part id 5 not valid", builderError(new Update.Builder().addFile((byte) 5, file("a.mp3", 10))));
        // Part 17 allows 0x100 = 256 bytes and a 256-byte file fails, so the limit is exclusive,
        // as with 4095/4096 below.
        assertEquals("file part with id 17 has a max size limit 256 , your file is too large",
            builderError(new Update.Builder().addFile((byte) 17, file("b.mp3", 256)).partConfig(OtaUpdateTest.config())));
    }

    @Test
    public void partitionConfigAnswersFromItsXml() throws Exception {
        UpdatePartConfig config = OtaUpdateTest.config();
        // Only parts that list sub file names (16 and 17) count as file parts; parts 1 and 2, and
        // the unknown 18, do not.
        assertEquals(List.of(16, 17), config.getValidPartIds());
        assertFalse(config.isValidFilePartId(1));
        assertFalse(config.isValidFilePartId(18));
        assertTrue(config.isValidFilePartSize(16, 4095));
        assertFalse(config.isValidFilePartSize(16, 4096));
        // The extension check ignores case (.WAV matches voice.wav) and ignores the directory.
        assertTrue(config.isValidFilePartFileName(16, "/x/y.WAV"));
        assertFalse(config.isValidFilePartFileName(16, "y.ogg"));
        assertEquals(List.of("alarm1.mp3", "voice.wav"), config.getPartFileNames(16));
        // File types are taken from every sub name with case kept, so both MP3 and mp3 appear.
        assertEquals(new TreeSet<>(List.of("MP3", "mp3", "wav")), new TreeSet<>(config.getAllValidFileTypes()));
        assertEquals("lfi", config.getPartDescriptionById(2));
        assertTrue(config.getPartNeedBackUp(1));
        assertFalse(config.getPartNeedBackUp(2));
        // The hex size attribute is parsed as a number.
        assertEquals(0x200000, config.getPartMaxSize(2));

        File xml = new File(context.getFilesDir(), "parts.xml");
        Files.write(xml.toPath(), OtaUpdateTest.CONFIG.getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of(16, 17), new UpdatePartConfig(xml).getValidPartIds());
        InputStream noId = new ByteArrayInputStream(
            "<firmwareupdate><part desc=\"x\"><param size=\"1\" needbackup=\"0\"/></part></firmwareupdate>".getBytes());
        // A part without an id makes parsing fail.
        assertThrows(Exception.class, () -> new UpdatePartConfig(noId));
    }

    private void await(int count) {
        SpeakerHarness.loopUntil(() -> results.size() == count);
    }

    @Test
    public void filePartsFollowTheConfigAndGoIntoAnUpdate() throws Exception {
        UpdatePartConfig config = OtaUpdateTest.config();
        FilePartGenerator.generateFilePart(List.of(file("one.mp3", 3), file("two.wav", 2)), context, listener);
        await(1);
        byte[] part = Files.readAllBytes(new File(results.get(0)).toPath());
        // Each file gets a 36-byte header ahead of its bytes: a 32-byte name field, then the
        // length starting at byte 32; 36+3+36+2 = 77, so the second header starts at 39.
        assertEquals(36 + 3 + 36 + 2, part.length);
        assertEquals("one.mp3", new String(part, 0, 32, StandardCharsets.UTF_8).trim());
        assertEquals(3, part[32]);
        assertEquals("two.wav", new String(part, 39, 32, StandardCharsets.UTF_8).trim());

        // With a config, files take the part's sub names, matched by type: y.mp3 (10 bytes)
        // becomes alarm1.mp3 and comes first, then x.wav as voice.wav at 36+10 = 46, with its
        // length at 78.
        FilePartGenerator.generateFilePartWithConfig(16, config, List.of(file("x.wav", 20), file("y.mp3", 10)), context, listener);
        await(2);
        part = Files.readAllBytes(new File(results.get(1)).toPath());
        assertEquals("alarm1.mp3", new String(part, 0, 32, StandardCharsets.UTF_8).trim());
        assertEquals(10, part[32]);
        assertEquals("voice.wav", new String(part, 46, 32, StandardCharsets.UTF_8).trim());
        assertEquals(20, part[78]);

        Update update = new Update.Builder().addFile((byte) 16, results.get(1)).partConfig(config).build();
        UpdatePartQueue queue = new UpdatePartQueue(update.getPartManagers());
        assertEquals(16, queue.getCurrentPartId());
        // The 102-byte part length fits one byte, and &0xff reads it unsigned from byte 8 of the
        // handshake data.
        assertEquals(part.length, queue.getShakeData((byte) 16)[8] & 0xff);

        List<InputStream> streams = List.of(new ByteArrayInputStream(new byte[7]), new ByteArrayInputStream(new byte[9]));
        // The stream variant takes its names from the list: 36+7+36+9 = 88 bytes.
        FilePartGenerator.generateFilePartWithConfigInputStream(16, config, streams, List.of("s.mp3", "t.wav"), context, listener);
        await(3);
        assertEquals(36 + 7 + 36 + 9, new File(results.get(2)).length());
    }

    @Test
    public void eachWrongInputHasItsOwnError() throws Exception {
        UpdatePartConfig config = OtaUpdateTest.config();
        // Part 1 has no sub names, so it is not a file part.
        FilePartGenerator.generateFilePartWithConfig(1, config, List.of(file("a.mp3", 1)), context, listener);
        // These two files together go past part 16's size limit.
        FilePartGenerator.generateFilePartWithConfig(16, config, List.of(file("big.mp3", 4000), file("c.wav", 96)), context, listener);
        // ogg is not a type part 16 accepts.
        FilePartGenerator.generateFilePartWithConfig(16, config, List.of(file("d.ogg", 1), file("e.wav", 1)), context, listener);
        // Part 16 names two files, so a single file does not match.
        FilePartGenerator.generateFilePartWithConfig(16, config, List.of(file("f.mp3", 1)), context, listener);
        FilePartGenerator.generateFilePartWithConfigInputStream(16, config,
            List.of(new ByteArrayInputStream(new byte[1])), List.of("g.mp3", "h.wav"), context, listener);
        // No looping happens before this check, so each failure is reported during its call, in
        // call order.
        assertEquals(List.of("error " + FilePartGenerator.ERROR_PART_ID_NOT_VALID,
            "error " + FilePartGenerator.ERROR_FILES_SIZE_NOT_VALID,
            "error " + FilePartGenerator.ERROR_FILE_TYPE_NOT_COMPATIBLE_WITH_PARTID,
            "error " + FilePartGenerator.ERROR_FILES_NUM_NOT_MATCH,
            "error " + FilePartGenerator.ERROR_FILES_NUM_NOT_MATCH), results);
    }
}
