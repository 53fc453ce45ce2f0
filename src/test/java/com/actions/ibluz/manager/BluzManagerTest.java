/*
 * Tests BluzManager against the speaker that SpeakerHarness sets up. Each test acts on one side,
 * the manager or the speaker, then spins the looper until the other side shows the effect. A check
 * fails either by timing out or by the assert after the wait. Frame counts per key from the
 * harness measure polling and how often a command reached the speaker.
 */
package com.actions.ibluz.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.actions.ibluz.manager.BluzManagerData.CallbackListener;
import com.actions.ibluz.manager.BluzManagerData.EQMode;
import com.actions.ibluz.manager.BluzManagerData.FolderEntry;
import com.actions.ibluz.manager.BluzManagerData.FuncMode;
import com.actions.ibluz.manager.BluzManagerData.OnCustomDataListener;
import com.actions.ibluz.manager.BluzManagerData.OnHotplugChangedListener;
import com.actions.ibluz.manager.BluzManagerData.OnMessageListener;
import com.actions.ibluz.manager.BluzManagerData.TransferMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import bluz.protocol.IoWriter;
import bluz.protocol.PacketCodec.PacketBuilder;
import speaker.SpeakerStandIn;

public class BluzManagerTest extends SpeakerHarness {
    private final List<String> seen = new ArrayList<>();

    @Test
    public void linkCarriesFramesAndAnswersOnce() {
        // The frame goes into the speaker's stream directly, not through the manager; the wait
        // ends once the speaker's song index is 2.
        new IoWriter(speaker.getIO()).write(PacketBuilder.buildPacket(0x5311, 2, 0, null));
        loopUntil(() -> speaker.songIndex == 2);

        manager.setOnCustomCommandListener((type, arg0, arg1, data) -> seen.add(Integer.toHexString(type) + " " + arg0 + " " + arg1));
        // Sent with key 0x5181; the answer comes back keyed 0x4181 with the same arguments.
        manager.sendCustomCommand(0x5181, 7, 8, null);
        loopUntil(() -> !seen.isEmpty());
        // Keeps looping after the first answer so a second delivery would show; the assert expects
        // exactly one.
        loopFor(500);
        assertEquals(List.of("4181 7 8"), seen);
    }

    @Test
    public void startIsReadyOnceWithFoldersAndFeatures() {
        loopFor(500);
        // Ready has fired once, even after another half second of looping.
        assertEquals(1, readyCount);
        List<FolderEntry> folders = manager.getMusicFolderList();
        // Each entry prints as its id and name; the second name is not ASCII, and each folder has
        // its own modeCommand.
        assertEquals("[16:Music, 17:歌曲]", folders.toString());
        assertEquals(0x102, folders.get(0).modeCommand);
        assertEquals(0x105, folders.get(1).modeCommand);
        assertTrue(manager.isFeatureSupport(BluzManagerData.FeatureFlag.FOLDER));
        assertFalse(manager.isFeatureSupport(15));
        int polls = count(0x5100);
        loopFor(2000);
        // At least three more 0x5100 polls in two seconds, so polling goes on after start.
        assertTrue(count(0x5100) >= polls + 3);

        SpeakerStandIn other = new SpeakerStandIn();
        // Only the top bit is set: bit 31 reads as supported, and 32, past the width of an int,
        // reads as not supported.
        other.features = 0x80000000;
        BluzManager second = new BluzManager(RuntimeEnvironment.getApplication(), other, () -> readyCount++);
        loopUntil(() -> readyCount == 2);
        assertTrue(second.isFeatureSupport(31));
        assertFalse(second.isFeatureSupport(32));
        second.release();
        other.disconnect(null);
    }

    @Test
    public void globalControlsReachTheDeviceAndComeBack() {
        List<String> seen = settle();
        manager.setVolume(12);
        // switchMute after setVolume is why the echo reads "volume 12 true".
        manager.switchMute();
        manager.setEQMode(EQMode.ROCK);
        manager.setEQParam(new int[] { 1, 2, 3, 4, 5, 6, 7 });
        manager.setMode(FuncMode.RADIO);
        manager.setSystemTime(new GregorianCalendar(2026, Calendar.DECEMBER, 13, 9, 30, 15));
        // ROCK comes back as eq 6 and RADIO as mode 4.
        loopUntil(() -> seen.containsAll(List.of("volume 12 true", "eq 6", "mode 4")));
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7 }, speaker.eqBands);
        // The speaker's clock: the year low byte first, then the one-based month, day, hour,
        // minute, second and a trailing zero.
        assertArrayEquals(new byte[] { (byte) 234, 7, 12, 13, 9, 30, 15, 0 }, speaker.clock);

        // Compared by reference: a new array on the speaker shows that the no-argument
        // setSystemTime reached it.
        byte[] set = speaker.clock;
        manager.setSystemTime();
        loopUntil(() -> speaker.clock != set);
        // This change starts on the speaker's side and reaches the listener without a request.
        speaker.setBattery(1, true);
        loopUntil(() -> seen.contains("battery 1 true"));
        assertEquals(31, manager.getMaxVolume());
    }

    @Test
    public void hotplugAndMessagesReachTheirListeners() {
        manager.setOnHotplugChangedListener(new OnHotplugChangedListener() {
            @Override
            public void onUhostChanged(boolean insert) {
                seen.add("usb " + insert);
            }

            @Override
            public void onCardChanged(boolean insert) {
                seen.add("card " + insert);
            }

            @Override
            public void onLineinChanged(boolean insert) {
                seen.add("linein " + insert);
            }
        });
        // The current states arrive after the listener is set, with no change made: card in, USB
        // and line-in out.
        loopUntil(() -> seen.containsAll(List.of("card true", "usb false", "linein false")));
        speaker.setCard(false);
        speaker.setUsb(true);
        speaker.setLineIn(true);
        loopUntil(() -> seen.containsAll(List.of("card false", "usb true", "linein true")));

        // A one-slot array so the anonymous listener can hand out the dialog's CallbackListener.
        CallbackListener[] dialog = new CallbackListener[1];
        manager.setOnMessageListener(new OnMessageListener() {
            @Override
            public void onToast(int type) {
                seen.add("toast " + type);
            }

            @Override
            public void onDialog(int type, int value, CallbackListener listener) {
                seen.add("dialog " + type + " " + value);
                dialog[0] = listener;
            }

            @Override
            public void onCancel() {
                seen.add("cancel");
            }
        });
        speaker.raiseDialog(2, 9);
        loopUntil(() -> seen.contains("dialog 2 9"));
        // Positive, negative and a received value each reach the speaker: choice 0, then choice 1,
        // then timeout 30.
        dialog[0].onPositive();
        loopUntil(() -> speaker.deviceChoice == 0);
        dialog[0].onNegative();
        loopUntil(() -> speaker.deviceChoice == 1);
        dialog[0].onReceive(30);
        loopUntil(() -> speaker.timeout == 30);
        speaker.raiseToast(4);
        loopUntil(() -> seen.contains("toast 4"));
        speaker.raiseCancel();
        loopUntil(() -> seen.contains("cancel"));

        // isContentChanged follows the speaker's flag both ways.
        speaker.setContentChanged(true);
        loopUntil(manager::isContentChanged);
        speaker.setContentChanged(false);
        loopUntil(() -> !manager.isContentChanged());
    }

    @Test
    public void pollingFollowsForegroundAndRelease() {
        // After switching to background, waits 1.5 s before counting, then expects no new polls
        // over 2 s.
        manager.setForeground(false);
        loopFor(1500);
        int polls = count(0x5100);
        loopFor(2000);
        assertEquals(polls, count(0x5100));
        manager.setForeground(true);
        // Polling resumes once back in the foreground.
        loopUntil(() -> count(0x5100) >= polls + 3);

        // After release there are no polls at all, measured the same way.
        manager.release();
        loopFor(1500);
        int released = count(0x5100);
        loopFor(2000);
        assertEquals(released, count(0x5100));
    }

    @Test
    public void silentDeviceIsDisconnectedAfter25MissedPolls() {
        // After 30 s of silence the speaker is still connected; the wait below ends only when the
        // manager disconnects it.
        speaker.stopAnswering();
        loopFor(30000);
        assertFalse(speaker.disconnected);
        loopUntil(() -> speaker.disconnected);
    }

    @Test
    public void customDataTravelsAsWholeFrames() {
        List<byte[]> first = new ArrayList<>();
        List<byte[]> second = new ArrayList<>();
        List<byte[]> third = new ArrayList<>();
        // Kept in a variable so the same instance can be removed later.
        OnCustomDataListener secondListener = second::add;
        manager.addOnCustomDataListener(first::add);
        manager.addOnCustomDataListener(secondListener);
        byte[] payload = { 1, 2, 3, 4 };
        manager.sendCustomData(PacketBuilder.buildPacket(0x5182, 5, 6, payload));
        loopUntil(() -> !first.isEmpty() && !second.isEmpty());
        // Listeners get the whole answer frame: the same arguments and payload, with key 0x5182
        // answered as 0x4182.
        assertArrayEquals(PacketBuilder.buildPacket(0x4182, 5, 6, payload), first.get(0));

        // remove returns true only while the listener is registered; the second call finds
        // nothing.
        assertTrue(manager.removeOnCustomDataListener(secondListener));
        assertFalse(manager.removeOnCustomDataListener(secondListener));
        // This replaces the listeners: first still holds a single frame after the second send, so
        // it no longer hears.
        manager.setOnCustomDataListener(third::add);
        manager.sendCustomData(PacketBuilder.buildPacket(0x5182, 5, 6, payload));
        loopUntil(() -> !third.isEmpty());
        // Extra looping lets any late delivery to first or second show before the sizes are
        // checked.
        loopFor(300);
        assertEquals(1, first.size());
        assertEquals(1, second.size());
    }

    @Test
    public void securityModeAndLargePayloadsArriveWhole() {
        IMusicManager music = manager.getMusicManager(() -> { });
        // In security mode plain commands still arrive, and the speaker's segments count must rise
        // above zero.
        manager.setTransferMode(TransferMode.SECURITY);
        manager.setVolume(9);
        manager.setEQParam(new int[] { 7, 6, 5, 4, 3, 2, 1 });
        loopUntil(() -> speaker.volume == 9 && speaker.eqBands != null && speaker.eqBands[0] == 7);
        assertTrue(speaker.segments > 0);
        // 400 and 1500 entries are 800 and 3000 payload bytes; the second run sets the speaker's
        // ackDelay to 300.
        assertWholePlayList(music, 400);
        speaker.ackDelay = 300;
        assertWholePlayList(music, 1500);
        speaker.ackDelay = 0;

        manager.setTransferMode(TransferMode.NORMAL);
        // Back in normal mode, 301 entries make 602 bytes.
        assertWholePlayList(music, 301);
        manager.setVolume(3);
        loopUntil(() -> speaker.volume == 3);
    }

    /**
     * One setPList must reach the speaker as exactly one 0x5312 command, and the list must arrive
     * whole as little-endian shorts.
     */
    private void assertWholePlayList(IMusicManager music, int size) {
        short[] list = new short[size];
        byte[] expected = new byte[size * 2];
        for (int i = 0; i < size; i++) {
            // Entry i holds i + 1, so the 300th entry is 2C 01, low byte first.
            list[i] = (short) (i + 1);
            expected[i * 2] = (byte) (i + 1);
            expected[i * 2 + 1] = (byte) ((i + 1) >> 8);
        }
        int before = count(0x5312);
        music.setPList(list);
        loopUntil(() -> count(0x5312) > before);
        // Extra looping lets a repeated delivery show in the count.
        loopFor(1000);
        assertEquals(before + 1, count(0x5312));
        // copyOf trims a longer buffer and zero-pads a shorter one, so only the list's own bytes
        // are compared.
        assertArrayEquals(expected, Arrays.copyOf(speaker.playList, expected.length));
    }
}
