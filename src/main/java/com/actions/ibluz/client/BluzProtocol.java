package com.actions.ibluz.client;

import java.util.List;

import bluz.protocol.PacketCodec.ByteUtil;

/**
 * @hide
 */
public final class BluzProtocol 
{

    /**
     * Wire layout of 8 bytes: type, subtype, one skipped byte, flag, then a 4-byte int.
     */
    public static class Report {
        public Report() {
        }

        public Report(byte[] data, int offset) {
            int index = offset;
            this.type = data[index++];
            this.subtype = data[index++];
            index++;
            this.flag = data[index++];
            this.value = ByteUtil.readInt(data, index);
            index += 4;
        }

        public byte type;
        public byte subtype;
        public byte flag;
        public int value;
    }
	
    public static class Extension {
        /**
         * Four bytes are consumed: kind and three more. The extra array is not filled from the
         * buffer.
         */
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
	
    public interface RawListener {
        public void onRaw(int command, int arg0, int arg1, byte[] buffer);
    }
    
    public interface StatusListener {
        void onStatus(Status status, Settings settings, Report report, Extension extension);
    }	

    /**
     * This is 24 bytes on the wire: 20 single-byte fields followed by 4 reserved bytes. That total
     * must match getSize, which BluzClient uses to locate the trailing block.
     */
    public static class Status {
        
        public Status(byte[] data, int offset) {
            int index = offset;

            this.type = data[index++];
            this.mode = data[index++];
            this.volume = data[index++];
            this.channel = data[index++];
            this.band = data[index++];
            this.state = data[index++];
            this.source = data[index++];
            this.level = data[index++];
            this.bass = data[index++];
            this.treble = data[index++];
            this.balance = data[index++];
            this.fader = data[index++];
            this.loudness = data[index++];
            this.flagA = data[index++];
            this.flagB = data[index++];
            this.flagC = data[index++];
            this.flagD = data[index++];
            this.flagE = data[index++];
            this.flagF = data[index++];
            this.flagG = data[index++];
            index += 4; // reserved
        }

        public Status() {

            // These defaults apply only to a Status built locally, not to one parsed from a
            // buffer.
            this.mode = 0x1f;
            this.volume = 0;
        }


        public static int getSize() {
            return 24;
        }

        public byte type;
        public byte mode;
        public byte volume;
        public byte channel;
        public byte band;
        public byte state;
        public byte source;
        public byte level;
        public byte bass;
        public byte treble;
        public byte balance;
        public byte fader;
        public byte loudness;
        public byte[] reserved = new byte[4];
        public byte flagA;
        public byte flagB;
        public byte flagC;
        public byte flagD;
        public byte flagE;
        public byte flagF;
        public byte flagG;

    }

    /**
     * Wire layout of 24 bytes: seven single-byte fields, one reserved byte, then start, interval,
     * offset and count as 4-byte ints.
     */
    public static class Settings {

        public Settings(byte[] type, int offset) {
            int index = offset;

            this.kind = type[index++];
            this.level = type[index++];
            this.enabled = type[index++];
            this.sound = type[index++];
            this.vibrate = type[index++];
            this.repeat = type[index++];
            this.snooze = type[index++];
            index++; // reserved
            this.start = ByteUtil.readInt(type, index);
            index += 4;
            this.interval = ByteUtil.readInt(type, index);
            index += 4;
            this.offset = ByteUtil.readInt(type, index);
            index += 4;
            this.count = ByteUtil.readInt(type, index);
            index += 4;

        }

        public Settings() {
            this.offset = 0;
            this.count = 10;
            // The default interval is 300000. If it is in milliseconds, that is five minutes.
            this.interval = 300000;
            this.level = 2;
            this.repeat = 1;
        }

        public byte kind;
        public byte level;
        public byte enabled;
        public byte sound;
        public byte vibrate;
        public byte repeat;
        public byte snooze;

        public int start;
        public int interval;
        public int offset;
        public int count;
    }

    /** Alarm management. */
    public static class Alarm {
        public byte[] label = new byte[32];
        public byte enabled;
        public byte hour;
        public byte minute;
        public byte volume;
        public byte duration;
        public byte gap;
        public byte vibrate;
        public byte weekMask;
        public int timestamp;

        public Alarm() {
            label = new String("Alarm Stub").getBytes();
            enabled = 0x1;
            minute = 0x0;
            volume = 0x7f;
            duration = 0xa;
            gap = 0x1e;
            weekMask = 3;
            timestamp = 0;
        }

        public Alarm(byte[] data, int offset) {
            int index = offset;
            System.arraycopy(data, index, this.label, 0, 32);
            index += 32;
            this.enabled = data[index++];
            this.hour = data[index++];
            this.minute = data[index++];
            this.volume = data[index++];
            this.duration = data[index++];
            this.gap = data[index++];
            this.vibrate = data[index++];
            this.weekMask = data[index++];
            this.timestamp = ByteUtil.readInt(data, index);
            index += 4;
        }

        public static int getSize() {
            return 44;
        }

        public byte[] toBytes() {
            byte[] output = new byte[44];
            int index = 0;

            System.arraycopy(this.label, 0, output, index, this.label.length);
            // The byte right after the copied label is written as 0, and the next field always
            // starts at index 32.
            output[label.length] = 0;
            index += 32;

            output[index++] = this.enabled;
            output[index++] = this.hour;
            output[index++] = this.minute;
            output[index++] = this.volume;
            output[index++] = this.duration;
            output[index++] = this.gap;
            output[index++] = this.vibrate;
            output[index++] = this.weekMask;
            ByteUtil.writeInt(output, index, this.timestamp);
            index += 4;

            return output;
        }
    }

    /** Alarm management listener. */
    public interface AlarmListener {
        public void onAlarms(List<Alarm> alarms);
    }

    public static class WeekRepeat {
        /**
         * The caller's array must hold at least 7 entries. Each int is truncated to its low byte.
         */
        public WeekRepeat(int days[]) {
            for (int i = 0; i < 7; i++) {
                this.days[i] = (byte) days[i];
            }
        }

        public byte[] getDays() {
            // The internal array is returned, not a copy.
            return days;
        }

        byte[] days = new byte[7];
    }

    /**
     * Wire layout of 64 bytes: type, 2 skipped bytes, status, and a 60-byte payload.
     */
    public static class RecordEntry {
        public byte type;
        public byte[] reserved = new byte[2];
        public byte status;
        public byte[] payload = new byte[60];

        public RecordEntry(byte[] buffer, int offset) {
            int index = offset;
            this.type = buffer[index++];
            index += 2;
            this.status = buffer[index++];
            System.arraycopy(buffer, index, this.payload, 0, 60);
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
     * Wire layout of 32 bytes: type, flag, and a 30-byte name.
     */
    public static class Item {

        public Item(byte[] data, int offset) {
            int index = offset;

            this.type = data[index++];
            this.flag = data[index++];
            System.arraycopy(data, index, this.name, 0, 30);
            index += 30;
        }

        public static int getSize() {
            return 32;
        }

        public byte type;
        public byte flag;
        public byte[] name = new byte[30];
    }

    public interface ItemListener {
        public void onItems(List<Item> items);
    }

    public static class DwordValue {
        public DwordValue() {
        }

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

        public byte[] toBytes() {
            // The buffer is 8 bytes but only 7 are filled, so the last byte is always 0.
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
        public byte opt1;
        public byte[] data1 = null;
        public byte opt2;
        public byte[] data2 = null;
        public byte opt3;
        public byte[] data3 = null;
        public byte opt4;

        public byte[] data4 = null;
        public byte opt5;

        public byte[] data5 = null;

        /**
         * The size is 5 base bytes (4-byte id plus type), plus one option byte and a fixed block
         * for each flag bit present. Bits 0x01000000 and 0x02000000 add 65 and 93. Bits
         * 0x04000000, 0x08000000 and 0x10000000 add 53 each. With all five set the size is
         * 5+65+93+53*3 = 322.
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
         * Must read fields in the same order and with the same sizes as sizeFor, or the records
         * that follow in the buffer will be misaligned. Blocks whose flag bit is absent stay null.
         */
        public ExtendedRecord(byte[] buffer, int offset, int flags) {
            int index = offset;
            this.id = ByteUtil.readInt(buffer, index);
            index += 4;
            this.type = buffer[index++];
            if ((flags & 0x01000000) != 0) {
                this.opt1 = buffer[index++];
                this.data1 = new byte[64];
                System.arraycopy(buffer, index, this.data1, 0, 64);
                index += 64;

            }
            if ((flags & 0x02000000) != 0) {
                this.opt2 = buffer[index++];
                this.data2 = new byte[92];
                System.arraycopy(buffer, index, this.data2, 0, 92);
                index += 92;

            }
            if ((flags & 0x04000000) != 0) {
                this.opt3 = buffer[index++];
                this.data3 = new byte[52];
                System.arraycopy(buffer, index, this.data3, 0, 52);
                index += 52;

            }
            if ((flags & 0x08000000) != 0) {
                this.opt4 = buffer[index++];
                this.data4 = new byte[52];
                System.arraycopy(buffer, index, this.data4, 0, 52);
                index += 52;

            }
            if ((flags & 0x10000000) != 0) {
                this.opt5 = buffer[index++];
                this.data5 = new byte[52];
                System.arraycopy(buffer, index, this.data5, 0, 52);
                index += 52;

            }


        }


    }


    public interface ExtendedListener {
        void onExtended(List<ExtendedRecord> records);
    }

    public static class DeviceInfo {
        public byte kind;
        public byte version;
        public byte[] name = new byte[64];
        public byte flag;
        public byte[] extra = new byte[92];
        public byte flag2;
        public byte[] table1 = new byte[52];
        public byte flag3;
        public byte[] table2 = new byte[52];
        public byte flag4;
        public byte[] table3 = new byte[52];

        /**
         * A fixed layout of 318 bytes: kind, version, a 64-byte name, then four flag-plus-block
         * pairs of 1+92, 1+52, 1+52 and 1+52.
         */
        public DeviceInfo(byte[] buffer, int offset) {
            int index = offset;
            this.kind = buffer[index++];
            this.version = buffer[index++];
            System.arraycopy(buffer, index, this.name, 0, 64);
            index += 64;
            this.flag = buffer[index++];
            System.arraycopy(buffer, index, this.extra, 0, 92);
            index += 92;
            this.flag2 = buffer[index++];
            System.arraycopy(buffer, index, this.table1, 0, 52);
            index += 52;
            this.flag3 = buffer[index++];
            System.arraycopy(buffer, index, this.table2, 0, 52);
            index += 52;
            this.flag4 = buffer[index++];
            System.arraycopy(buffer, index, this.table3, 0, 52);
            index += 52;
        }

        public DeviceInfo() {
        }
    }


}
