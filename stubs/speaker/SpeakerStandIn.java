/*
 * A device thread started by the constructor loops on readFrame until a closed pipe throws. Each
 * frame must begin with 0x01 0xFE, then a command byte, a segment index and a 12-byte head holding
 * the big-endian key, a length, arg0 and arg1, followed by length minus 16 payload bytes. Commands
 * 0x14 and 0x18 collect segments, and 0x1c ends the command, which is then handled with the first
 * segment's key and args. handle sends 0x50xx keys to mode and 0x5170-0x517F and 0x5370-0x537F to
 * OtaSide, and echoes 0x5180-0x51BF. Other keys either get an answer with key 0x41 plus their low
 * byte or update fields. Each status answer advances the position while playing, counts down radio
 * scan polls and clears any raised message.
 */
package speaker;

import android.bluetooth.BluetoothDevice;

import com.actions.ibluz.factory.IBluzDevice;
import com.actions.ibluz.factory.IBluzIO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

import bluz.protocol.PacketCodec.ByteUtil;
import bluz.protocol.PacketCodec.PacketBuilder;

/**
 * Stand-in for the Bluetooth speaker, which these machines lack. getIO() is joined by in-memory
 * pipes to a device thread that reads the library's frames, acknowledges each with key 0x5200,
 * puts segments back together, and answers from the small state below, which every command
 * changes. The public methods act as the speaker's own buttons and slots; tests read the public
 * fields to see what reached the device.
 */
public class SpeakerStandIn implements IBluzDevice {
    /** Charset bytes, as BluzManager reads them. */
    public static final int GBK = 0, UTF16LE = 1, UTF16BE = 2, UTF8 = 3;
    private static final String[] CHARSETS = { "GBK", "UTF-16LE", "UTF-16BE", "UTF-8" };
    /** Folders (bit 4) and every play-list field (bits 24 to 28). */
    public static final int FEATURES = 0x1F007FFF;
    /** The low word of the feature mask the device reports; its high word is 0. */
    public volatile int features = FEATURES;

    /** A song: file name, tags and lyric. */
    public static class Song {
        public final String name, title, artist, album, genre, lyric;

        public Song(String name, String title, String artist, String album, String genre, String lyric) {
            this.name = name;
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.genre = genre;
            this.lyric = lyric;
        }
    }

    private final Pipe toDevice = new Pipe();
    private final Pipe toHost = new Pipe();

    public volatile int mode = 1, maxVolume = 31, volume = 10, eqMode = 0, mute = 0;
    public volatile int battery = 3, charging = 0, card = 1, usb = 0, lineIn = 0;
    public volatile int alarmState = 0, contentChanged = 0;
    public volatile int messageKind = 0, messageType = 0, messageValue = 0;
    public volatile byte[] clock = null, eqBands = null, playList = null;
    public volatile int timeout = -1, deviceChoice = -1;
    public volatile int loop = 0, playing = 0, songIndex = 1, position = 0;
    public volatile int band = 0, channel = 87500, radioMuted = 0, scanPolls = 0, auxMuted = 0;
    public final List<Song> songs = new ArrayList<>(Arrays.asList(
        new Song("one.mp3", "First", "Ann", "Days", "Pop", "la la"),
        new Song("two.mp3", "Second", "Bo", "Nights", "Rock", "")));
    public final List<Integer> channels = new ArrayList<>(Arrays.asList(87500, 90100));
    public final Map<Integer, byte[]> alarms = new ConcurrentSkipListMap<>();
    /** The device side of a firmware update. */
    public final OtaSide ota = new OtaSide();
    /** Every key the device read, in order, once each command is whole. */
    public final List<Integer> keys = new CopyOnWriteArrayList<>();
    /** How many segment frames the device read. */
    public volatile int segments = 0;
    public volatile boolean disconnected = false;
    /** While false, frames are read but neither acknowledged nor answered. */
    public volatile boolean answering = true;
    /** How long the device takes to acknowledge a frame, in ms. */
    public volatile int ackDelay = 0;
    private int segmentKey, segmentArg0, segmentArg1;
    private ByteArrayOutputStream segmentData = null;

    public SpeakerStandIn() {
        Thread device = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        readFrame();
                    }
                } catch (IOException e) {
                    // the pipes are closed: the link is gone
                }
            }
        }, "speaker");
        device.setDaemon(true);
        device.start();
    }

    @Override
    public IBluzIO getIO() {
        return new IBluzIO() {
            @Override
            public int read() throws Exception {
                return toHost.read();
            }

            @Override
            public int read(byte[] buffer, int offset, int len) throws Exception {
                for (int i = 0; i < len; i++) {
                    buffer[offset + i] = (byte) toHost.read();
                }
                return len;
            }

            @Override
            public short readShort() throws Exception {
                return (short) (toHost.read() << 8 | toHost.read());
            }

            @Override
            public void write(byte[] buffer) throws Exception {
                toDevice.write(buffer);
            }

            @Override
            public void flush() {
            }
        };
    }

    @Override
    public void disconnect(BluetoothDevice bluetoothDevice) {
        disconnected = true;
        toDevice.close();
        toHost.close();
    }

    // the speaker's own buttons and slots

    public void setCard(boolean inserted) {
        card = inserted ? 1 : 0;
    }

    public void setUsb(boolean inserted) {
        usb = inserted ? 1 : 0;
    }

    public void setLineIn(boolean plugged) {
        lineIn = plugged ? 1 : 0;
    }

    public void setBattery(int level, boolean charge) {
        battery = level;
        charging = charge ? 1 : 0;
    }

    /** Shown by the next status only. */
    public void raiseDialog(int type, int value) {
        messageType = type;
        messageValue = value;
        messageKind = 1;
    }

    public void raiseToast(int value) {
        messageValue = value;
        messageKind = 2;
    }

    public void raiseCancel() {
        messageKind = 5;
    }

    public void setContentChanged(boolean changed) {
        contentChanged = changed ? 1 : 0;
    }

    public void stopAnswering() {
        answering = false;
    }

    // the link

    private int readByte() throws IOException {
        return toDevice.read();
    }

    private void readFrame() throws IOException {
        if (readByte() != 0x01) {
            return;
        }
        if (readByte() != 0xFE) {
            return;
        }
        int command = readByte();
        int segmentIndex = readByte();
        byte[] head = new byte[12];
        for (int i = 0; i < head.length; i++) {
            head[i] = (byte) readByte();
        }
        int key = (head[0] & 0xff) << 8 | (head[1] & 0xff);
        int length = ByteUtil.readShort(head, 2) & 0xffff;
        int arg0 = ByteUtil.readInt(head, 4);
        int arg1 = ByteUtil.readInt(head, 8);
        byte[] payload = new byte[Math.max(0, length - 16)];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) readByte();
        }
        if (!answering) {
            keys.add(key);
            return;
        }
        try {
            Thread.sleep(ackDelay);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        send(0x5200, 0, 0, null);
        if (command == 0x14 || command == 0x18 || command == 0x1c) {
            segments++;
            // segment 0 starts a command; a later one adds to the command begun before it
            if (segmentIndex == 0 || segmentData == null) {
                segmentKey = key;
                segmentArg0 = arg0;
                segmentArg1 = arg1;
                segmentData = new ByteArrayOutputStream();
            }
            segmentData.write(payload, 0, payload.length);
            if (command != 0x1c) {
                return;
            }
            key = segmentKey;
            arg0 = segmentArg0;
            arg1 = segmentArg1;
            payload = segmentData.toByteArray();
            segmentData = null;
        }
        keys.add(key);
        handle(key, arg0, arg1, payload);
    }

    private void send(int key, int arg0, int arg1, byte[] payload) throws IOException {
        toHost.write(PacketBuilder.buildPacket(key, arg0, arg1, payload));
    }

    /** The mode each 0x50xx key selects, as BluzClient.setMode sends them. */
    private static int modeOf(int key) {
        switch (key) {
            case 0x500A: return 0;
            case 0x500F: return 1;
            case 0x5010: return 2;
            case 0x500C: return 3;
            case 0x500D: return 4;
            case 0x500E: return 8;
            case 0x5012: return 9;
            case 0x5011: return 10;
            default: return key & 0xff;
        }
    }

    private void handle(int key, int arg0, int arg1, byte[] payload) throws IOException {
        if ((key & 0xff00) == 0x5000) {
            mode = modeOf(key);
            return;
        }
        if ((key & 0xf0) == 0x70 && (key & 0xfd00) == 0x5100) {
            byte[] answer = ota.handle(key, payload);
            if (answer != null) {
                send(0x4100 | (key & 0xff), 0, 0, answer);
            }
            return;
        }
        if (key >= 0x5180 && key <= 0x51bf) {
            send(0x4100 | (key & 0xff), arg0, arg1, payload.length > 0 ? payload : null);
            return;
        }
        switch (key) {
            case 0x5100: send(0x4100, 0, 0, status()); break;
            case 0x5102: send(0x4102, features, 0, null); break;
            case 0x5103: send(0x4103, 2, 0, concat(item(2, "Music", UTF8), item(5, "歌曲", GBK))); break;
            case 0x5132: send(0x4132, 1, 0, item(1, "Rings", UTF16LE)); break;
            case 0x5110: send(0x4110, 0, 0, songInfo(currentSong())); break;
            case 0x5111: send(0x4111, songIndex, 0, currentSong().lyric.getBytes("UTF-8")); break;
            case 0x5112: send(0x4112, Math.max(0, Math.min(arg1, songs.size() - arg0 + 1)), 0, records(arg0, arg1)); break;
            case 0x5120: send(0x4120, 0, 0, dwords()); break;
            case 0x5130: send(0x4130, alarms.size(), 0, concat(alarms.values().toArray(new byte[0][]))); break;
            case 0x5131: send(0x4131, 3, 0, concat(ring(0, "Bell", UTF8), ring(1, "Chime", UTF16BE), ring(0, "Gong", GBK))); break;
            case 0x5113: send(0x4113, 1 | 2 << 8 | 3 << 16, 0, concat(encode("Remote", UTF8, 6), new byte[] { 0, 16, 0, 0 })); break;
            case 0x5114: send(0x4114, 2, 0, concat(remoteFolder(1, 10, "Folder A"), remoteFolder(11, 20, "Folder B"))); break;
            case 0x5300: setting(arg0, arg1, payload); break;
            case 0x5302: if (arg0 == 0) timeout = arg1; else deviceChoice = arg1; break;
            case 0x5310: loop = arg1; break;
            case 0x5311: songIndex = arg0; break;
            case 0x5312: playList = payload; break;
            case 0x5320: band = arg0; break;
            case 0x5321: channel = arg0; break;
            case 0x5330: alarms.put(arg0, Arrays.copyOf(payload, 44)); break;
            case 0x5331: if (arg0 == -1) alarms.clear(); else alarms.remove(arg0); break;
            case 0x430E: playing = 1; break;
            case 0x430D: playing = 0; break;
            case 0x430C: songIndex = songIndex % Math.max(1, songs.size()) + 1; break;
            case 0x430B:
                // previous in music modes; in line-in the same key mutes
                if (mode == 3) auxMuted ^= 1; else songIndex = (songIndex + songs.size() - 2) % Math.max(1, songs.size()) + 1;
                break;
            case 0x4312: mute ^= 1; break;
            case 0x4324: scanPolls = 3; break;
            case 0x4323: scanPolls = 0; break;
            case 0x4327: radioMuted ^= 1; break;
            case 0x432C: alarmState = 2; break;
            case 0x432D: alarmState = 0; break;
            default: break;
        }
    }

    private void setting(int what, int value, byte[] payload) {
        switch (what) {
            case 0: clock = payload; break;
            case 1: volume = value; break;
            case 2: eqMode = value; break;
            case 3: eqBands = Arrays.copyOf(payload, 7); break;
            default: break;
        }
    }

    private Song currentSong() {
        return songs.get(Math.max(0, Math.min(songIndex, songs.size()) - 1));
    }

    /** The 24-byte status, then Settings in music modes, Report in radio, Extension in line-in. */
    private byte[] status() {
        if (playing == 1) {
            position += 1000;
        }
        if (mode == 4 && scanPolls > 0 && --scanPolls == 0) {
            channels.add(channels.get(channels.size() - 1) + 800);
        }
        byte[] s = new byte[24];
        s[0] = (byte) mode;
        s[1] = (byte) maxVolume;
        s[3] = (byte) volume;
        s[4] = (byte) eqMode;
        s[5] = (byte) mute;
        s[6] = (byte) charging;
        s[7] = (byte) battery;
        s[8] = (byte) card;
        s[9] = (byte) usb;
        s[11] = (byte) lineIn;
        s[13] = 1; // the song list is ready
        s[14] = (byte) alarmState;
        s[15] = (byte) contentChanged;
        s[16] = (byte) messageKind;
        s[17] = (byte) messageType;
        s[18] = (byte) messageValue;
        messageKind = 0;
        if (mode == 1 || mode == 2) {
            byte[] m = new byte[24];
            m[0] = (byte) loop;
            m[1] = (byte) (playing == 1 ? 2 : 1);
            m[5] = (byte) (songs.isEmpty() || currentSong().lyric.isEmpty() ? 0 : 1);
            ByteUtil.writeInt(m, 8, position);
            ByteUtil.writeInt(m, 12, 180000);
            ByteUtil.writeInt(m, 16, songs.isEmpty() ? 0 : songIndex);
            ByteUtil.writeInt(m, 20, songs.size());
            return concat(s, m);
        } else if (mode == 4) {
            byte[] r = new byte[8];
            r[0] = (byte) (scanPolls > 0 ? 1 : 0);
            r[1] = (byte) radioMuted;
            r[3] = (byte) band;
            ByteUtil.writeInt(r, 4, channel);
            return concat(s, r);
        } else if (mode == 3) {
            return concat(s, new byte[] { (byte) (auxMuted == 0 ? 2 : 1), 0, 0, 0 });
        }
        return s;
    }

    private byte[] songInfo(Song song) throws IOException {
        return concat(new byte[] { 0, UTF8 }, encode(song.name, UTF8, 64), new byte[] { UTF16LE },
            encode(song.title, UTF16LE, 92), new byte[] { GBK }, encode(song.artist, GBK, 52),
            new byte[] { UTF16BE }, encode(song.album, UTF16BE, 52), new byte[] { UTF8 }, encode(song.genre, UTF8, 52));
    }

    /** Play-list records of songs start to start + count - 1, with every FEATURES field. */
    private byte[] records(int start, int count) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = start; i < start + count && i <= songs.size(); i++) {
            Song song = songs.get(i - 1);
            byte[] id = new byte[4];
            ByteUtil.writeInt(id, 0, i);
            out.write(concat(id, new byte[] { 0, UTF8 }, encode(song.name, UTF8, 64), new byte[] { UTF16LE },
                encode(song.title, UTF16LE, 92), new byte[] { GBK }, encode(song.artist, GBK, 52),
                new byte[] { UTF16BE }, encode(song.album, UTF16BE, 52), new byte[] { UTF8 }, encode(song.genre, UTF8, 52)));
        }
        return out.toByteArray();
    }

    private byte[] dwords() {
        byte[] out = new byte[channels.size() * 4];
        for (int i = 0; i < channels.size(); i++) {
            ByteUtil.writeInt(out, i * 4, channels.get(i));
        }
        return out;
    }

    private static byte[] item(int type, String name, int charset) {
        return concat(new byte[] { (byte) type, (byte) charset }, encode(name, charset, 30));
    }

    private static byte[] ring(int source, String name, int charset) {
        return concat(new byte[] { (byte) source, 0, 0, (byte) charset }, encode(name, charset, 60));
    }

    private static byte[] remoteFolder(int begin, int end, String name) {
        byte[] head = new byte[5];
        head[0] = (byte) begin;
        head[2] = (byte) end;
        head[4] = UTF8;
        return concat(head, encode(name, UTF8, 65));
    }

    /** The text in the named charset, zero-terminated, in a field of size bytes. */
    public static byte[] encode(String text, int charset, int size) {
        byte[] bytes = text.getBytes(Charset.forName(CHARSETS[charset]));
        return Arrays.copyOf(bytes, size);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
