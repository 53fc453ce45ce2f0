/*
 * Holds the fixed-layout records that the client decodes from received frame buffers and encodes
 * into outgoing payloads, along with the listener interfaces it calls back. Each decoding
 * constructor takes a buffer and a start offset and reads fields in wire order by advancing a
 * local index, so the constructor body is the authoritative layout. Fixed-size records expose
 * getSize, which lets callers step through a buffer holding several records and stop before a
 * partial one; ExtendedRecord instead sizes itself from a flag word. Constructors check no bounds,
 * so callers must ensure offset plus the record size fits in the buffer, or an
 * ArrayIndexOutOfBoundsException follows.
 */
package com.actions.ibluz.client;

import java.util.List;

import bluz.protocol.PacketCodec.ByteUtil;

/**
 * @hide
 */
public final class BluzProtocol 
{

    /**
     * Wire layout of 8 bytes: type, subtype, one skipped byte, band, then a 4-byte channel.
     */
    public static class Report {
        /**
         * Leaves every field zero; only the decoding constructor fills them.
         */
        public Report() {
        }

        /**
         * Needs at least offset+8 bytes: the byte at offset+2 is skipped, and channel is read from
         * offset+4 through offset+7 in whatever byte order ByteUtil.readInt uses.
         */
        public Report(byte[] data, int offset) {
            int index = offset;
            this.type = data[index++];
            this.subtype = data[index++];
            index++;
            this.band = data[index++];
            this.channel = ByteUtil.readInt(data, index);
            index += 4;
        }

        public byte type;
        public byte subtype;
        public byte band;
        public int channel;
    }
	
    /**
     * Reads only the kind byte and skips the next three, so a decoded Extension spans 4 bytes and
     * extra keeps its freshly allocated contents.
     */
    public static class Extension {
        public Extension(byte[] data, int offset) {
            int index = offset;
            this.kind = data[index++];
            index += 3;
        }

        public Extension() {

        }

        public byte kind;

        public byte[] extra = new byte[3];
    }
	
    /**
     * Receives frame fields exactly as they arrived, with no parsing; BluzClient uses it both for
     * feature-mask events and as the catch-all for unhandled commands.
     */
    public interface RawListener {
        public void onRaw(int command, int arg0, int arg1, byte[] buffer);
    }
    
    public interface StatusListener {
        void onStatus(Status status, Settings settings, Report report, Extension extension);
    }	

    public static class Status {
        
        /**
         * Consumes exactly getSize() bytes: twenty single-byte fields, then four skipped bytes at
         * offset+20 to offset+23. The reserved array is declared between loudness and
         * songListReady, but it is not filled here, and its declaration position says nothing
         * about the wire order.
         */
        public Status(byte[] data, int offset) {
            int index = offset;

            this.mode = data[index++];
            this.maxVolume = data[index++];
            this.volume = data[index++];
            this.channel = data[index++];
            this.eqMode = data[index++];
            this.muteState = data[index++];
            this.batteryState = data[index++];
            this.batteryLevel = data[index++];
            this.cardState = data[index++];
            this.uhostState = data[index++];
            this.balance = data[index++];
            this.lineinState = data[index++];
            this.loudness = data[index++];
            this.songListReady = data[index++];
            this.alarmState = data[index++];
            this.contentChanged = data[index++];
            this.messageType = data[index++];
            this.flagE = data[index++];
            this.flagF = data[index++];
            this.flagG = data[index++];
            index += 4; // reserved
        }

        /**
         * maxVolume 0x1f is 31; every field not set here stays zero.
         */
        public Status() {

            this.maxVolume = 0x1f;
            this.volume = 0;
        }


        /**
         * Must equal the number of bytes the constructor consumes, because BluzClient compares a
         * status buffer's length with it to decide whether a trailing Settings, Report or
         * Extension block exists, and uses it as that block's start offset.
         */
        public static int getSize() {
            return 24;
        }

        public byte mode;
        public byte maxVolume;
        public byte volume;
        public byte channel;
        public byte eqMode;
        public byte muteState;
        public byte batteryState;
        public byte batteryLevel;
        public byte cardState;
        public byte uhostState;
        public byte balance;
        public byte lineinState;
        public byte loudness;
        public byte[] reserved = new byte[4];
        public byte songListReady;
        public byte alarmState;
        public byte contentChanged;
        public byte messageType;
        public byte flagE;
        public byte flagF;
        public byte flagG;

    }

    /**
     * Wire layout of 24 bytes: seven single-byte fields, one reserved byte, then position, duration,
     * song index and count as 4-byte ints.
     */
    public static class Settings {

        /**
         * Consumes 24 bytes. For example, after a Status at offset 0 this starts at 24, skips byte
         * 31, and reads the four ints at 32, 36, 40 and 44, ending at 48.
         */
        public Settings(byte[] data, int offset) {
            int index = offset;

            this.loopMode = data[index++];
            this.state = data[index++];
            this.enabled = data[index++];
            this.sound = data[index++];
            this.vibrate = data[index++];
            this.lyric = data[index++];
            this.snooze = data[index++];
            index++; // reserved
            this.position = ByteUtil.readInt(data, index);
            index += 4;
            this.duration = ByteUtil.readInt(data, index);
            index += 4;
            this.songIndex = ByteUtil.readInt(data, index);
            index += 4;
            this.count = ByteUtil.readInt(data, index);
            index += 4;

        }

        /**
         * Beyond duration, the defaults are count 10, state 2 and lyric 1; all other fields stay
         * zero.
         */
        public Settings() {
            this.songIndex = 0;
            this.count = 10;
            // The default duration is 300000. If it is in milliseconds, that is five minutes.
            this.duration = 300000;
            this.state = 2;
            this.lyric = 1;
        }

        public byte loopMode;
        public byte state;
        public byte enabled;
        public byte sound;
        public byte vibrate;
        public byte lyric;
        public byte snooze;

        public int position;
        public int duration;
        public int songIndex;
        public int count;
    }

    /** Alarm management. */
    public static class Alarm {
        /**
         * Decoding fills exactly 32 bytes, and encoding writes label.length bytes, so the array's
         * length affects the output.
         */
        public byte[] label = new byte[32];
        public byte id;
        public byte hour;
        public byte state;
        public byte repeat;
        public byte duration;
        public byte minute;
        public byte vibrate;
        public byte ringType;
        public int ringId;

        /**
         * The label becomes the bytes of the string in the platform charset, ten for ASCII, so
         * toBytes writes ten label bytes followed by a zero at index 10. duration 0xa is 10 and
         * minute 0x1e is 30.
         */
        public Alarm() {
            label = "Alarm Stub".getBytes();
            id = 0x1;
            state = 0x0;
            repeat = 0x7f;
            duration = 0xa;
            minute = 0x1e;
            ringType = 3;
            ringId = 0;
        }

        /**
         * 32 label bytes, eight single bytes, then ringId at offset+40, for 44 in all.
         */
        public Alarm(byte[] data, int offset) {
            int index = offset;
            System.arraycopy(data, index, this.label, 0, 32);
            index += 32;
            this.id = data[index++];
            this.hour = data[index++];
            this.state = data[index++];
            this.repeat = data[index++];
            this.duration = data[index++];
            this.minute = data[index++];
            this.vibrate = data[index++];
            this.ringType = data[index++];
            this.ringId = ByteUtil.readInt(data, index);
            index += 4;
        }

        public static int getSize() {
            return 44;
        }

        /**
         * Mirrors the decoding layout, so a decoded Alarm re-encodes into the same 44-byte shape;
         * BluzClient.setAlarm sends this as the packet payload. Bytes 32 to 39 take the
         * single-byte fields in the same order that they are read.
         */
        public byte[] toBytes() {
            byte[] output = new byte[44];
            int index = 0;

            System.arraycopy(this.label, 0, output, index, this.label.length);
            output[label.length] = 0;
            index += 32;

            output[index++] = this.id;
            output[index++] = this.hour;
            output[index++] = this.state;
            output[index++] = this.repeat;
            output[index++] = this.duration;
            output[index++] = this.minute;
            output[index++] = this.vibrate;
            output[index++] = this.ringType;
            ByteUtil.writeInt(output, index, this.ringId);
            index += 4;

            return output;
        }
    }

    /** Alarm management listener. */
    public interface AlarmListener {
        public void onAlarms(List<Alarm> alarms);
    }

    /**
     * Copies the first seven entries, each cast to byte so only the low eight bits survive; for
     * example, 300 becomes 44. An array shorter than seven throws.
     */
    public static class WeekRepeat {
        public WeekRepeat(int days[]) {
            for (int i = 0; i < 7; i++) {
                this.days[i] = (byte) days[i];
            }
        }

        /**
         * Returns the internal array itself, so writes through it change every later payload built
         * from this object, such as the one BluzClient.setEqParam sends.
         */
        public byte[] getDays() {
            return days;
        }

        byte[] days = new byte[7];
    }

    /**
     * Wire layout of 64 bytes: source, 2 skipped bytes, charset, and a 60-byte name.
     */
    public static class RecordEntry {
        public byte source;
        public byte[] reserved = new byte[2];
        public byte charset;
        public byte[] name = new byte[60];

        /**
         * Consumes 64 bytes: source, two skipped bytes, charset at offset+3, and the name copied
         * from offset+4 through offset+63.
         */
        public RecordEntry(byte[] buffer, int offset) {
            int index = offset;
            this.source = buffer[index++];
            index += 2;
            this.charset = buffer[index++];
            System.arraycopy(buffer, index, this.name, 0, 60);
            index += 60;
        }

        public static int getSize() {
            return 64;
        }
    }

    public interface RecordListener {
        public void onRecords(List<RecordEntry> records);
    }

    /**
     * Wire layout of 32 bytes: type, charset, and a 30-byte name.
     */
    public static class Item {

        /**
         * Consumes 1+1+30 = 32 bytes, which matches getSize; BluzClient steps through item lists
         * by that amount.
         */
        public Item(byte[] data, int offset) {
            int index = offset;

            this.type = data[index++];
            this.charset = data[index++];
            System.arraycopy(data, index, this.name, 0, 30);
            index += 30;
        }

        public static int getSize() {
            return 32;
        }

        public byte type;
        public byte charset;
        public byte[] name = new byte[30];
    }

    public interface ItemListener {
        public void onItems(List<Item> items);
    }

    public static class DwordValue {
        public DwordValue() {
        }

        /**
         * Reads one 4-byte int; BluzClient collects as many of these as whole 4-byte slots fit, so
         * a 10-byte buffer yields two values.
         */
        public DwordValue(byte[] buffer, int offset) {
            int index = offset;
            this.value = ByteUtil.readInt(buffer, index);
            index += 4;
        }

        public static int getSize() {
            return 4;
        }

        public int value;
    }

    public interface InfoListener {
        public void onInfo(DeviceInfo info);
    }

    public interface DwordListener {
        public void onDwords(List<DwordValue> dword);
    }

    /**
     * BluzClient passes the frame's arg1 as dataSize along with the raw buffer, without checking
     * one against the other.
     */
    public interface DataListener {
        public void onData(int dataSize, byte[] buffer);
    }

    public static class ClockTime {
        public byte year;
        public byte month;
        public byte day;
        public byte hour;
        public byte minute;
        public byte second;
        public byte weekday;

        /**
         * Writes the seven fields in declaration order into an 8-byte array, so the last byte is
         * always zero.
         */
        public byte[] toBytes() {
            byte[] payload = new byte[8];
            int offset = 0;
            payload[offset++] = this.year;
            payload[offset++] = this.month;
            payload[offset++] = this.day;
            payload[offset++] = this.hour;
            payload[offset++] = this.minute;
            payload[offset++] = this.second;
            payload[offset++] = this.weekday;

            return payload;
        }

    }

    public static class ExtendedRecord {
        public int id;
        public byte type;
        public byte nameCharset;
        public byte[] name = null;
        public byte titleCharset;
        public byte[] title = null;
        public byte artistCharset;
        public byte[] artist = null;
        public byte albumCharset;

        public byte[] album = null;
        public byte genreCharset;

        public byte[] genre = null;

        /**
         * Each record starts with a 4-byte id and a type byte, and each of five high flag bits
         * adds a charset byte plus a fixed block: 65, 93, 53, 53 and 53. With every bit set, the
         * size is 5+65+93+53+53+53 = 322; BluzClient's featureFlags of -1, its value before any
         * feature event, sets every bit and so gives 322.
         */
        public static int sizeFor(int flags) {
            int size = 5;
            if ((flags & 0x01000000) != 0) {
                size++;
                size += 64;
            }
            if ((flags & 0x02000000) != 0) {
                size++;
                size += 92;
            }
            if ((flags & 0x04000000) != 0) {
                size++;
                size += 52;
            }
            if ((flags & 0x08000000) != 0) {
                size++;
                size += 52;
            }
            if ((flags & 0x10000000) != 0) {
                size++;
                size += 52;
            }
            return size;
        }

        /**
         * Tests the flag bits in the same order and with the same block lengths as sizeFor, so the
         * two must change together or records will misalign. A field whose bit is clear keeps a
         * null array and a zero charset.
         */
        public ExtendedRecord(byte[] buffer, int offset, int flags) {
            int index = offset;
            this.id = ByteUtil.readInt(buffer, index);
            index += 4;
            this.type = buffer[index++];
            if ((flags & 0x01000000) != 0) {
                this.nameCharset = buffer[index++];
                this.name = new byte[64];
                System.arraycopy(buffer, index, this.name, 0, 64);
                index += 64;

            }
            if ((flags & 0x02000000) != 0) {
                this.titleCharset = buffer[index++];
                this.title = new byte[92];
                System.arraycopy(buffer, index, this.title, 0, 92);
                index += 92;

            }
            if ((flags & 0x04000000) != 0) {
                this.artistCharset = buffer[index++];
                this.artist = new byte[52];
                System.arraycopy(buffer, index, this.artist, 0, 52);
                index += 52;

            }
            if ((flags & 0x08000000) != 0) {
                this.albumCharset = buffer[index++];
                this.album = new byte[52];
                System.arraycopy(buffer, index, this.album, 0, 52);
                index += 52;

            }
            if ((flags & 0x10000000) != 0) {
                this.genreCharset = buffer[index++];
                this.genre = new byte[52];
                System.arraycopy(buffer, index, this.genre, 0, 52);
                index += 52;

            }


        }


    }


    /**
     * BluzClient calls this with whatever whole records fit in the buffer, capped at the frame's
     * arg1 count, so the list can be empty.
     */
    public interface ExtendedListener {
        void onExtended(List<ExtendedRecord> records);
    }

    public static class DeviceInfo {
        public byte type;
        public byte nameCharset;
        public byte[] name = new byte[64];
        public byte titleCharset;
        public byte[] title = new byte[92];
        public byte artistCharset;
        public byte[] artist = new byte[52];
        public byte albumCharset;
        public byte[] album = new byte[52];
        public byte genreCharset;
        public byte[] genre = new byte[52];

        /**
         * A fixed layout of 318 bytes: type, name charset, a 64-byte name, then four charset-plus-block
         * pairs of 1+92, 1+52, 1+52 and 1+52: title, artist, album and genre.
         */
        public DeviceInfo(byte[] buffer, int offset) {
            // No length check is made; BluzClient decodes the whole info buffer from offset 0, so
            // it must hold at least 318 bytes. The blocks match ExtendedRecord's with all flags
            // set, minus the leading 4-byte id.
            int index = offset;
            this.type = buffer[index++];
            this.nameCharset = buffer[index++];
            System.arraycopy(buffer, index, this.name, 0, 64);
            index += 64;
            this.titleCharset = buffer[index++];
            System.arraycopy(buffer, index, this.title, 0, 92);
            index += 92;
            this.artistCharset = buffer[index++];
            System.arraycopy(buffer, index, this.artist, 0, 52);
            index += 52;
            this.albumCharset = buffer[index++];
            System.arraycopy(buffer, index, this.album, 0, 52);
            index += 52;
            this.genreCharset = buffer[index++];
            System.arraycopy(buffer, index, this.genre, 0, 52);
            index += 52;
        }

        /**
         * Leaves the charsets zero and the arrays at their declared sizes, all zero-filled.
         */
        public DeviceInfo() {
        }
    }


}
