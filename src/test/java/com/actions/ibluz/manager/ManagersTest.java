/*
 * Drives the music, radio, alarm and aux managers of a BluzManager against the harness speaker.
 * Each test runs the main looper until listener callbacks or speaker fields show the effect of a
 * request. Every test settles the global UI before it asks for a manager. The shared `seen` list
 * collects UI events as text, and `ready` counts readiness callbacks. Results are checked through
 * the toString forms of entries and the raw bytes the speaker recorded.
 */
package com.actions.ibluz.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.actions.ibluz.client.BluzProtocol;
import com.actions.ibluz.manager.BluzManagerData.AlarmEntry;
import com.actions.ibluz.manager.BluzManagerData.FuncMode;
import com.actions.ibluz.manager.BluzManagerData.LoopMode;
import com.actions.ibluz.manager.BluzManagerData.MusicEntry;
import com.actions.ibluz.manager.BluzManagerData.OnMusicUIChangedListener;
import com.actions.ibluz.manager.BluzManagerData.OnRadioUIChangedListener;
import com.actions.ibluz.manager.BluzManagerData.PListEntry;
import com.actions.ibluz.manager.BluzManagerData.RadioEntry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import bluz.protocol.PacketTypes;

public class ManagersTest extends SpeakerHarness {
    /**
     * UI events recorded as text such as "state 1" or "loop 3"; most checks use contains, so the
     * order of events is not tested.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * Bumped by the ready callback given to each getXxxManager call; the tests expect it to reach
     * exactly 1 and stay there.
     */
    private int ready;

    /**
     * Settles the global UI (1500 ms of looper clock) before the music manager is created, so mode
     * reports are done first.
     */
    private IMusicManager music() {
        settle();
        return manager.getMusicManager(() -> ready++);
    }

    @Test
    public void musicPlaysAndReportsItsSongs() {
        IMusicManager music = music();
        List<MusicEntry> songs = new ArrayList<>();
        music.setOnMusicEntryChangedListener(songs::add);
        music.setOnMusicUIChangedListener(new OnMusicUIChangedListener() {
            @Override
            public void onStateChanged(int state) {
                seen.add("state " + state);
            }

            @Override
            public void onLoopChanged(int loopMode) {
                seen.add("loop " + loopMode);
            }
        });
        // Waits for both readiness and at least one song entry, because the entry listener reports
        // the current song on its own.
        loopUntil(() -> ready == 1 && !songs.isEmpty());
        assertEquals("MP3:one.mp3:First:Ann:Days:Pop:true:1", songs.get(0).toString());
        // A one-element array lets the lambda store the reply, since a captured local must be
        // effectively final.
        byte[][] lyric = new byte[1][];
        music.getLyric(data -> lyric[0] = data);
        loopUntil(() -> lyric[0] != null);
        // Only the first five bytes of the reply are compared.
        assertEquals("la la", new String(lyric[0], 0, 5));

        music.play();
        music.setLoopMode(LoopMode.SHUFFLE);
        // The shuffle request comes back as "loop 3"; a position above zero shows playback
        // advanced on the looper clock.
        loopUntil(() -> seen.contains("state 1") && seen.contains("loop 3") && music.getCurrentPosition() > 0);
        music.pause();
        loopUntil(() -> seen.contains("state 2"));
        music.next();
        // Each song change appends a new entry, so the last entry's index (the final field of its
        // text) shows which song is current.
        loopUntil(() -> songs.get(songs.size() - 1).index == 2);
        assertEquals("MP3:two.mp3:Second:Bo:Nights:Rock:false:2", songs.get(songs.size() - 1).toString());
        music.previous();
        loopUntil(() -> songs.get(songs.size() - 1).index == 1);
        music.select(2);
        loopUntil(() -> songs.get(songs.size() - 1).index == 2);
        // Read straight after the select, with no looping, so these values come from state the
        // manager already holds.
        assertEquals(180000, music.getDuration());
        assertEquals(2, music.getPListSize());

        List<List<PListEntry>> lists = new ArrayList<>();
        // Both requests are outstanding at once; (1, 2) yields entries 1 and 2 and (2, 1) yields
        // entry 2 only, so the arguments act as first index and count.
        music.getPList(1, 2, lists::add);
        music.getPList(2, 1, lists::add);
        loopUntil(() -> lists.size() == 2);
        assertEquals("[1:MP3:one.mp3:First:Ann:Days:Pop, 2:MP3:two.mp3:Second:Bo:Nights:Rock]", lists.get(0).toString());
        assertEquals("[2:MP3:two.mp3:Second:Bo:Nights:Rock]", lists.get(1).toString());
        music.setPList(new short[] { 2, 1 });
        loopUntil(() -> speaker.playList != null);
        // Each short goes out as two bytes, low byte first: 2 gives {2, 0} and 1 gives {1, 0}.
        assertArrayEquals(new byte[] { 2, 0, 1, 0 }, speaker.playList);
        // Readiness is reported once, even after all the later traffic.
        assertEquals(1, ready);
    }

    @Test
    public void musicWithoutSongsIsReadyAtOnce() {
        // With an empty song table the manager becomes ready without waiting for a song entry.
        speaker.songs.clear();
        music();
        loopUntil(() -> ready == 1);
    }

    @Test
    public void playListRepliesGoToTheirRequestAndALostOneIsAskedAgain() {
        IMusicManager music = music();
        List<String> lists = new ArrayList<>();
        music.getPList(2, 1, entries -> lists.add("2:" + entries.get(0).index));
        music.getPList(1, 1, entries -> lists.add("1:" + entries.get(0).index));
        loopUntil(() -> lists.size() == 2);
        // Each reply reaches the callback of its own request, in the order the requests were
        // issued.
        assertEquals(List.of("2:2", "1:1"), lists);

        // The speaker stops replying, so the next request goes unanswered.
        speaker.answering = false;
        int asked = count(0x5112);
        music.getPList(1, 1, entries -> lists.add("again"));
        loopFor(5500);
        // Over 5500 ms of looper clock, the count of key 0x5112 in speaker.keys rises by two: the
        // call itself and one repeat of the unanswered request.
        assertEquals(asked + 2, count(0x5112));
        speaker.answering = true;
        // Once replies resume, the answer to the repeated request still reaches the original
        // callback.
        loopUntil(() -> lists.contains("again"));
    }

    @Test
    public void remoteMusicFoldersComeFromTheDevice() {
        IMusicManager music = music();
        PacketTypes.FolderStatusInfo[] status = new PacketTypes.FolderStatusInfo[1];
        List<PacketTypes.RemoteFolderInfo> folders = new ArrayList<>();
        music.getRemoteMusicFoldersStatus(info -> status[0] = info);
        music.getRemoteMusicFolders(1, 0, folders::addAll);
        loopUntil(() -> status[0] != null && !folders.isEmpty());
        assertEquals(1, status[0].status);
        assertEquals(2, status[0].type);
        assertEquals(3, status[0].count);
        assertEquals("Remote", status[0].name);
        assertEquals(4096, status[0].size);
        assertEquals(2, folders.size());
        assertEquals(11, folders.get(1).beginIndex);
        assertEquals(20, folders.get(1).endIndex);
        // Only the first eight bytes of the name buffer are compared.
        assertEquals("Folder B", new String(folders.get(1).folderNameBuffer, 0, 8));
    }

    @Test
    public void radioSelectsScansAndMutes() {
        settle();
        manager.setMode(FuncMode.RADIO);
        // One second of looper clock lets the mode change settle before the radio manager is
        // requested.
        loopFor(1000);
        IRadioManager radio = manager.getRadioManager(() -> ready++);
        loopUntil(() -> ready == 1);
        // Channels print as frequency:name, and these have no names.
        assertEquals("[87500:null, 90100:null]", radio.getList().toString());
        radio.setOnRadioUIChangedListener(new OnRadioUIChangedListener() {
            @Override
            public void onStateChanged(int state) {
                seen.add("state " + state);
            }

            @Override
            public void onChannelChanged(int channel) {
                seen.add("channel " + channel);
            }

            @Override
            public void onBandChanged(int band) {
                seen.add("band " + band);
            }
        });
        radio.select(90100);
        radio.setBand(2);
        // The channel, band and state events may arrive in any order, hence containsAll.
        loopUntil(() -> seen.containsAll(List.of("channel 90100", "band 2", "state 1")));
        assertEquals(90100, radio.getCurrentChannel());
        radio.switchMute();
        loopUntil(() -> seen.contains("state 2"));

        List<List<RadioEntry>> found = new ArrayList<>();
        // The scan result has the two known channels plus 90900, and the scan is reported as state
        // 3.
        radio.scan(found::add);
        loopUntil(() -> found.size() == 1);
        assertTrue(seen.contains("state 3"));
        assertEquals("[87500:null, 90100:null, 90900:null]", found.get(0).toString());
        // Cleared so that the next "state 3" can only come from the second scan.
        seen.clear();
        radio.scan(found::add);
        loopUntil(() -> seen.contains("state 3"));
        radio.cancelScan();
        // Cancelling still delivers the scan callback once, and the speaker records no scan polls.
        loopUntil(() -> found.size() == 2);
        assertEquals(0, speaker.scanPolls);
    }

    @Test
    public void alarmsAndRingsMapBothWays() {
        BluzProtocol.Alarm stored = new BluzProtocol.Alarm();
        stored.label = "Early".getBytes();
        stored.id = 4;
        stored.state = 1;
        stored.duration = 6;
        stored.minute = 45;
        // Repeat is a day bitmask: 0x05 sets bits 0 and 2, which become repeat[0] and repeat[2] in
        // the entry.
        stored.repeat = 0x05;
        stored.ringType = 2;
        stored.ringId = 3;
        // Stored before the manager loads, so the loaded list starts with this alarm.
        speaker.alarms.put(4, stored.toBytes());
        settle();
        IAlarmManager alarms = manager.getAlarmManager(() -> ready++);
        loopUntil(() -> ready == 1);
        AlarmEntry early = alarms.getList().get(0);
        // Mapping: label to title, id to index, state 1 to true, and the duration field to hour
        // (6:45).
        assertEquals("Early 4 true 6:45 2/3", early.title + " " + early.index + " " + early.state + " "
            + early.hour + ":" + early.minute + " " + early.ringType + "/" + early.ringId);
        assertArrayEquals(new boolean[] { true, false, true, false, false, false, false }, early.repeat);
        List<String> rings = new ArrayList<>();
        for (BluzManagerData.RingEntry ring : alarms.getRingList()) {
            rings.add(ring + "#" + ring.id);
        }
        // Two rings carry id 1 and one carries id 2; the number before the colon starts again at 0
        // for id 2.
        assertEquals(List.of("0:Bell#1", "1:Chime#1", "0:Gong#2"), rings);
        assertEquals("[1:Rings]", alarms.getRingFolderList().toString());

        AlarmEntry wake = new AlarmEntry();
        wake.index = 7;
        wake.title = "Wake";
        wake.hour = 7;
        wake.minute = 30;
        // Only bit 1 is set, so the repeat mask sent is 2.
        wake.repeat[1] = true;
        wake.ringType = 1;
        wake.ringId = 2;
        alarms.set(wake);
        loopUntil(() -> speaker.alarms.containsKey(7));
        BluzProtocol.Alarm sent = new BluzProtocol.Alarm(speaker.alarms.get(7), 0);
        assertEquals("Wake", new String(sent.label).trim());
        // The new alarm goes out with state 1 even though wake.state is never set; hour 7 lands in
        // duration.
        assertArrayEquals(new int[] { 7, 1, 7, 30, 2, 1, 2 }, new int[] { sent.id, sent.state,
            sent.duration, sent.minute, sent.repeat, sent.ringType, sent.ringId });
        assertEquals(2, alarms.getList().size());
        // Removing one alarm and then all of them empties both the speaker table and the manager's
        // list.
        alarms.remove(early);
        loopUntil(() -> !speaker.alarms.containsKey(4));
        alarms.removeAll();
        loopUntil(speaker.alarms::isEmpty);
        assertTrue(alarms.getList().isEmpty());

        alarms.setOnAlarmUIChangedListener(state -> seen.add("alarm " + state));
        alarms.snooze();
        // Snooze is reported as alarm state 2 and off as state 0.
        loopUntil(() -> seen.contains("alarm 2"));
        alarms.off();
        loopUntil(() -> seen.contains("alarm 0"));
    }

    @Test
    public void auxFollowsTheLineInAndMutes() {
        settle();
        manager.setMode(FuncMode.LINEIN);
        loopFor(1000);
        IAuxManager aux = manager.getAuxManager(() -> ready++);
        loopUntil(() -> ready == 1);
        aux.setOnAuxUIChangedListener(state -> seen.add("aux " + state));
        // The listener is set after readiness, yet state 1 still arrives without any request.
        loopUntil(() -> seen.contains("aux 1"));
        aux.mute();
        loopUntil(() -> seen.contains("aux 2"));
        assertEquals(1, speaker.auxMuted);
    }
}
