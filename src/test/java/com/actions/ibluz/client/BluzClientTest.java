/*
 * Feeds answer frames straight into BluzClient.onFrame and checks what its listeners report once
 * the main looper has run. The client sits on a speaker that has been told to stop answering, so
 * only the frames the tests inject arrive.
 */
package com.actions.ibluz.client;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import speaker.SpeakerStandIn;

@RunWith(RobolectricTestRunner.class)
public class BluzClientTest {
    private final List<String> seen = new ArrayList<>();
    private final BluzClient client;

    public BluzClientTest() {
        SpeakerStandIn silent = new SpeakerStandIn();
        silent.stopAnswering();
        client = new BluzClient(silent.getIO());
    }

    /**
     * A status payload of 24 bytes with the mode in byte 0, plus extra zero bytes for the block
     * that mode carries.
     */
    private static byte[] status(int type, int extra) {
        byte[] buffer = new byte[24 + extra];
        buffer[0] = (byte) type;
        return buffer;
    }

    @Test
    public void statusTrailingBlockFollowsTheMode() {
        client.setStatusListener((status, settings, report, extension) -> seen.add(status.mode + ":"
            + (settings != null ? "settings" : "") + (report != null ? "report" : "") + (extension != null ? "extension" : "")));
        // Mode 1 with 24 extra bytes gives settings, mode 4 with 8 gives a report, mode 3 with 4
        // gives an extension, and mode 1 with no extra bytes gives no block.
        client.onFrame(0x4100, 0, 0, status(1, 24));
        client.onFrame(0x4100, 0, 0, status(4, 8));
        client.onFrame(0x4100, 0, 0, status(3, 4));
        client.onFrame(0x4100, 0, 0, status(1, 0));
        // The looper is idled so any listener calls posted to it have run before the check.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("1:settings", "4:report", "3:extension", "1:"), seen);
    }

    @Test
    public void oneShotListenersHearOneAnswer() {
        client.setSongListener(info -> seen.add("info"));
        client.setLyricListener((index, data) -> seen.add("data " + index));
        client.setFolderListener(items -> seen.add("items " + items.size()));
        // Each answer is sent twice, yet each listener is heard once, so a registration takes a
        // single answer.
        for (int i = 0; i < 2; i++) {
            client.onFrame(0x4110, 0, 0, new byte[318]);
            client.onFrame(0x4111, 3, 0, new byte[4]);
            client.onFrame(0x4103, 1, 0, new byte[32]);
        }
        ShadowLooper.idleMainLooper();
        // The folder answer (0x4103, 32 bytes) gives one item and is heard first, though sent
        // last; 0x4110 gives the song info and 0x4111 with index 3 gives the lyric data.
        assertEquals(List.of("items 1", "info", "data 3"), seen);
    }
}
