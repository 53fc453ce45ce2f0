/*
 * Defines the fixed-layout records that Bluz payloads carry, and the callback interfaces that
 * deliver them. Decoding constructors take a buffer and a start offset and read fields in declared
 * order, with multi-byte values little-endian through ByteUtil, skipping reserved or padding
 * bytes. Several records expose size() or sizeFor() so a caller can step the offset through a
 * packed list. StatusFrame, AlarmRecord and TimeSlot also serialize with toBytes(), and EqParams
 * and DaeConfig pack int settings into byte arrays. No decoder checks the buffer length, so a
 * short buffer throws ArrayIndexOutOfBoundsException.
 */
package bluz.protocol;

import android.util.Log;

import java.util.List;

import bluz.protocol.PacketCodec.ByteUtil;
import util.ByteUtils;
import util.DataUtils;

/**
 * Container for protocol data types and convenience parsers.
 *
 * <p>All static nested classes describe concrete payload shapes. The constructors
 * that take a {@code byte[] data, int offset} parameter advance the offset
 * internally while decoding.</p>
 */
public final class PacketTypes {

    /** Seven-byte record serialized into an 8-byte buffer. */
    public static class StatusFrame {
        public byte value1, value2, value3, value4, value5, value6, value7;
        /**
         * Returns 8 bytes: value1 to value7 at indices 0 to 6, with index 7 left zero as a
         * trailing pad.
         */
        public byte[] toBytes() {
            byte[] b = new byte[ 8 ];
            int o = 0;
            b[ o++ ] = value1;
            b[ o++ ] = value2;
            b[ o++ ] = value3;
            b[ o++ ] = value4;
            b[ o++ ] = value5;
            b[ o++ ] = value6;
            b[ o++ ] = value7;
            return b;
        }
    }

    /** File entry record: type, flags and a 30-byte name. */
    public static class FileEntry {
        public byte type;
        public byte flags;
        public byte[] name = new byte[ 30 ];
        /**
         * Reads 32 bytes from offset: type at 0, flags at 1, then 30 name bytes copied as they
         * are, so data must hold at least offset + 32 bytes.
         */
        public FileEntry( byte[] data, int offset ) {
            int o = offset;
            type = data[ o++ ];
            flags = data[ o++ ];
            System.arraycopy( data, o, name, 0, name.length );
            o += name.length;
        }
        /**
         * Stride of a packed list: entry i starts at i * 32.
         */
        public static int size() { return 2 /* type + flags */ + 30; }
    }

    /** Folder status info decoded from arg1 and the payload. */
    public static class FolderStatusInfo {
        public byte status;
        public byte type;
        public short count;
        public String name;

        public int size;

        /**
         * arg1 is split by DataUtils.Bytes.toBytes, in the byte order that helper uses: byte 0 is
         * status, byte 1 is type, and bytes 2 and 3 form count as a little-endian short. A null
         * data fails already in the log call below.
         */
        public FolderStatusInfo( int arg1, byte[] data ) {
            byte[] arg1Info = DataUtils.Bytes.toBytes( arg1 );
            Log.d( "ContentValues", "RemoteMusicFoldersStatusInfo() called with: arg1 = [" + ByteUtils.format( arg1Info, arg1Info.length ) + "], buffer = [" + ByteUtils.format( data, data.length ) + "]" );
            int o1 = 0;
            status = arg1Info[ o1++ ];
            type = arg1Info[ o1++ ];
            count = ByteUtil.readShort( arg1Info, o1 );
            o1 += 2;
            int o = 0;
            // The name is read from payload offset 0, but the offset then moves a fixed 6 bytes
            // whatever its length, so size comes from bytes 6 to 9 and data needs at least 10
            // bytes.
            name = DataUtils.readString( data, o );
            o += 6;
            size = ByteUtil.readInt( data, o );
            o += 4;
        }
    }

    /**
     * Folder list record of 70 bytes.
     */
    public static class RemoteFolderInfo {
        public short beginIndex;
        public short endIndex;
        public byte encType;
        public byte[] folderNameBuffer = new byte[ 65 ];

        public static int size() { return 2 + 2 + 1 + 65; }

        /**
         * Begin index at 0 and end index at 2 as little-endian shorts (values above 0x7FFF read
         * negative), encType at 4, and name bytes 5 to 69 copied as they are.
         */
        public RemoteFolderInfo( byte[] buffer, int offset ) {
            Log.d( "ContentValues", "RemoteMusicFolderInfo() called with:  offset = [" + offset + "]" );
            int o = offset;
            beginIndex = ByteUtil.readShort( buffer, o );
            o += 2;
            endIndex = ByteUtil.readShort( buffer, o );
            o += 2;
            encType = buffer[ o++ ];
            System.arraycopy( buffer, o, folderNameBuffer, 0, folderNameBuffer.length );
            o += folderNameBuffer.length;
        }

        /**
         * The name is shown as formatted bytes, with no character decoding.
         */
        @Override public String toString() {
            return " beginIndex :" + beginIndex +
                    " endIndex :" + endIndex +
                    " encType :" + encType +
                    " folderNameBuffer :" + ByteUtils.format( folderNameBuffer, folderNameBuffer.length );
        }
    }

    /** Folder detail record. */
    public static class FolderDetails {
        /**
         * The offset comments give a 318-byte layout: two single bytes, then blocks of 64, 92, 52,
         * 52 and 52 bytes, each after the first preceded by a separator byte; these are the same
         * block widths ExtendedInfo uses.
         */
        public byte kind;              // 0
        public byte flags;             // 1;
        public byte[] name = new byte[64];              // 2;
        public byte sep1;              // 66;
        public byte[] path = new byte[92];              // 67;
        public byte sep2;              // 159;
        public byte[] extra1 = new byte[52];            // 160;
        public byte sep3;              // 212;
        public byte[] extra2 = new byte[52];            // 213;
        public byte sep4;              // 265;
        public byte[] extra3 = new byte[52];            // 266;
        /**
         * Leaves every field zero and every array zero-filled at its declared size.
         */
        public FolderDetails() { }
        /**
         * Reads all 318 bytes in the order of the offset comments, so the last byte read is at
         * offset + 317.
         */
        public FolderDetails( byte[] data, int offset ) {
            int o = offset;
            kind = data[ o++ ];
            flags = data[ o++ ];
            System.arraycopy( data, o, name, 0, name.length );
            o += name.length;
            sep1 = data[ o++ ];
            System.arraycopy( data, o, path, 0, path.length );
            o += path.length;
            sep2 = data[ o++ ];
            System.arraycopy( data, o, extra1, 0, extra1.length );
            o += extra1.length;
            sep3 = data[ o++ ];
            System.arraycopy( data, o, extra2, 0, extra2.length );
            o += extra2.length;
            sep4 = data[ o++ ];
            System.arraycopy( data, o, extra3, 0, extra3.length );
            o += extra3.length;
        }
    }

    /** Single 32-bit counter record. */
    public static class CountInfo {
        public int count;

        public CountInfo() { }

        /**
         * Reads one little-endian int; size() of 4 is the stride for a packed list.
         */
        public CountInfo( byte[] data, int offset ) {
            int o = offset;
            count = ByteUtil.readInt( data, o );
            o += 4;
        }

        public static int size() { return 4; }
    }

    /** Alarm entry record. */
    public static class AlarmRecord {
        /**
         * 44-byte layout: name at 0 to 31, eight single bytes at 32 to 39, and a little-endian
         * timestamp at 40 to 43.
         */
        public byte[] name = new byte[32];              // 0;
        public byte enabled;           // 32;
        public byte hour;              // 33;
        public byte minute;            // 34;
        public byte volume;            // 35;
        public byte repeat;              // 36;
        public byte snooze;              // 37;
        public byte flags;               // 38;
        public byte ringtone;            // 39;
        public int timestamp;          // 40;

        /**
         * Replaces the 32-byte name with the 10 bytes of "Alarm Stub" in the platform charset;
         * hour and flags stay 0.
         */
        public AlarmRecord() {
            name = "Alarm Stub".getBytes();
            enabled = 1;
            minute = 0;
            volume = 127;
            repeat = 10;
            snooze = 30;
            ringtone = 3;
            timestamp = 0;
        }

        /**
         * Always copies a full 32-byte name, so data needs offset + 44 bytes.
         */
        public AlarmRecord( byte[] data, int offset ) {
            int o = offset;
            System.arraycopy( data, o, name, 0, name.length );
            o += name.length;
            enabled = data[ o++ ];
            hour = data[ o++ ];
            minute = data[ o++ ];
            volume = data[ o++ ];
            repeat = data[ o++ ];
            snooze = data[ o++ ];
            flags = data[ o++ ];
            ringtone = data[ o++ ];
            timestamp = ByteUtil.readInt( data, o );
            o += 4;
        }

        /**
         * 32 name bytes plus 8 single bytes plus a 4-byte timestamp: 44.
         */
        public static int size() {
            return 32 + 12;
        }

        /**
         * name must be at most 32 bytes, because the fixed fields start at 32. A zero is written
         * right after the name: with the default 10-byte name it lands at index 10 and bytes 11 to
         * 31 stay zero; with a full 32-byte name it lands at 32 and is overwritten by enabled.
         */
        public byte[] toBytes() {
            byte[] b = new byte[ 44 ];
            int o = 0;
            System.arraycopy( name, 0, b, o, name.length );
            b[ name.length ] = 0;
            o += 32;

            b[ o++ ] = enabled;
            b[ o++ ] = hour;
            b[ o++ ] = minute;
            b[ o++ ] = volume;
            b[ o++ ] = repeat;
            b[ o++ ] = snooze;
            b[ o++ ] = flags;
            b[ o++ ] = ringtone;
            ByteUtil.writeInt( b, o, timestamp );
            o += 4;
            return b;
        }

    }

    /**
     * 4 bytes on the wire: one flag byte, then three reserved bytes that are skipped, so reserved
     * stays zero.
     */
    public static class FlagInfo {
        public byte flag;              // 0;
        public byte[] reserved = new byte[3];              // 1;
        public FlagInfo() { }
        public FlagInfo( byte[] data, int offset ) {
            int o = offset;
            flag = data[ o++ ];
            o += reserved.length;
        }
    }

    /**
     * Same 4-byte layout and decoding as FlagInfo.
     */
    public static class ReservedInfo {
        public byte flag;              // 0;
        public byte[] reserved = new byte[3];              // 1;
        public ReservedInfo() {}
        public ReservedInfo( byte[] data, int offset ) {
            int o = offset;
            flag = data[ o++ ];
            o += reserved.length;
        }
    }

    /**
     * 24 bytes on the wire: 22 single-byte values at offsets 0 to 21, then 2 reserved bytes.
     */
    public static class DeviceStatus {
        public byte value01;
        public byte value02;
        public byte value03;
        public byte value04;
        public byte value05;
        public byte value06;
        public byte value07;
        public byte value08;
        public byte value09;
        public byte value10;
        public byte value11;
        public byte value12;
        public byte value13;
        public byte value14;
        public byte value15;
        public byte value16;
        public byte value17;
        public byte value18;
        public byte value19;
        public byte value20;
        public byte value21;
        public byte value22;
        public byte[] reserved = new byte[2];

        /**
         * Every other value stays zero.
         */
        public DeviceStatus() {
            value02 = 0x1F;
            value03 = 0x00;
        }

        /**
         * The two reserved bytes are skipped and the array stays zero.
         */
        public DeviceStatus( byte[] data, int offset ) {
            int o = offset;
            this.value01 = data[ o++ ];
            this.value02 = data[ o++ ];
            this.value03 = data[ o++ ];
            this.value04 = data[ o++ ];
            this.value05 = data[ o++ ];
            this.value06 = data[ o++ ];
            this.value07 = data[ o++ ];
            this.value08 = data[ o++ ];
            this.value09 = data[ o++ ];
            this.value10 = data[ o++ ];
            this.value11 = data[ o++ ];
            this.value12 = data[ o++ ];
            this.value13 = data[ o++ ];
            this.value14 = data[ o++ ];
            this.value15 = data[ o++ ];
            this.value16 = data[ o++ ];
            this.value17 = data[ o++ ];
            this.value18 = data[ o++ ];
            this.value19 = data[ o++ ];
            this.value20 = data[ o++ ];
            this.value21 = data[ o++ ];
            this.value22 = data[ o++ ];
            o += reserved.length;
        }

        public static int size() {
            int size = 0;
            size += 22;
            size += 2;
            return size;
        }
    }

    /** Timer configuration. */
    public static class TimerConfig {
        /**
         * 24-byte layout: seven single bytes at 0 to 6, a pad byte at 7, then four little-endian
         * ints at 8, 12, 16 and 20.
         */
        public byte mode;
        public byte repeat;
        public byte weekdays;
        public byte hourOfDay;
        public byte minuteOfHour;
        public byte enabled;
        public byte flags;
        public int startTime;

        public int duration;
        public int interval;
        public int snoozeTime;


        /**
         * duration is 5 * 60 * 1000 = 300000; mode, weekdays, hour, minute, flags and startTime
         * stay zero.
         */
        public TimerConfig() {
            interval = 0;
            snoozeTime = 10;
            duration = 5 * 60 * 1000;
            repeat = 2;
            enabled = 1;
        }

        public TimerConfig( byte[] data, int offset ) {
            int o = offset;
            mode = data[ o++ ];
            repeat = data[ o++ ];
            weekdays = data[ o++ ];
            hourOfDay = data[ o++ ];
            minuteOfHour = data[ o++ ];
            enabled = data[ o++ ];
            flags = data[ o++ ];
            // Skipping byte 7 makes the ints start at offset 8.
            o++;
            startTime = ByteUtil.readInt( data, o );
            o += 4;
            duration = ByteUtil.readInt( data, o );
            o += 4;
            interval = ByteUtil.readInt( data, o );
            o += 4;
            snoozeTime = ByteUtil.readInt( data, o );
            o += 4;
        }
    }

    /** Schedule status record. */
    public static class ScheduleInfo {
        /**
         * 8 bytes: startDay as a little-endian short at 0, hour at 2, minute at 3, endDay at 4,
         * then 3 reserved bytes.
         */
        public int startDay;
        public int startHour;
        public int startMinute;
        public int endDay;
        public byte[] reserved = new byte[3];

        public ScheduleInfo( byte[] data, int offset ) {
            int o = offset;
            // Widening keeps the sign: a short above 0x7FFF, or a later byte above 0x7F such as
            // 0xC8, reads as a negative int (0xC8 gives -56).
            startDay = ByteUtil.readShort( data, o );
            o += 2;
            startHour = data[ o++ ];
            startMinute = data[ o++ ];
            endDay = data[ o++ ];
            o += reserved.length;
        }

    }

    /** Seven equalizer band values, each truncated to a byte. */
    public static class EqParams {
        byte[] bands = new byte[7];
        /**
         * param needs at least 7 entries; each cast keeps the low 8 bits, so 200 is stored as 0xC8
         * and reads back as -56.
         */
        public EqParams( int[] param ) {
            for ( int i = 0; i < 7; i++ ) {
                bands[ i ] = (byte)param[ i ];
            }
        }

        /**
         * Returns the internal array itself, so a caller's changes to it show up here.
         */
        public byte[] getBands() { return bands; }
    }

    /** DAE settings: mode, option and up to seven EQ parameters. */
    public static class DaeConfig {
        /**
         * 9 bytes: mode at 0, option at 1 and seven EQ values at 2 to 8; the constructors that set
         * fewer of them leave the rest zero.
         */
        byte[] params = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        public DaeConfig( int daeMode ) {
            params[ 0 ] = (byte)daeMode;
        }
        public DaeConfig( int daeMode, int daeOption ) {
            params[ 0 ] = (byte)daeMode;
            params[ 1 ] = (byte)daeOption;
        }
        /**
         * Chosen when the option is passed as a byte; it is stored unchanged.
         */
        public DaeConfig( int daeMode, byte daeOption ) {
            params[ 0 ] = (byte)daeMode;
            params[ 1 ] = daeOption;
        }
        /**
         * daeEQParam needs at least 7 entries; params[i] takes entry i - 2, so entry 0 lands at
         * index 2 and entry 6 at index 8.
         */
        public DaeConfig( int daeMode, int daeOption, int[] daeEQParam ) {
            params[ 0 ] = (byte)daeMode;
            params[ 1 ] = (byte)daeOption;
            for ( int i = 2; i < params.length; i++ ) {
                params[ i ] = (byte)daeEQParam[ i - 2 ];
            }

        }
        public byte[] getParams() { return params; }
    }

    /** Time record: three bytes (with one skipped) and a 32-bit timestamp. */
    public static class TimeInfo {
        public byte hour;
        public byte minute;
        public byte second;
        public int timestamp;

        public TimeInfo() { }

        /**
         * 8 bytes: hour at 0, minute at 1, byte 2 skipped, second at 3, and a little-endian
         * timestamp at 4 to 7.
         */
        public TimeInfo( byte[] data, int offset ) {
            int o = offset;
            hour = data[ o++ ];
            minute = data[ o++ ];
            o++;
            second = data[ o++ ];
            timestamp = ByteUtil.readInt( data, o );
            o += 4;
        }
    }

    /** Time slot record serialized into 4 bytes. */
    public static class TimeSlot {
        public byte time;
        public byte count;
        public byte overtime;
        public byte[] reserved = new byte[1];

        public TimeSlot() { }

        /**
         * The casts keep the low 8 bits, so 300 becomes 44.
         */
        public TimeSlot( int time, int count, int overtime ) {
            this.time = (byte)time;
            this.count = (byte)count;
            this.overtime = (byte)overtime;
        }

        /**
         * Reads 3 bytes and skips the reserved one, so reserved stays zero.
         */
        public TimeSlot( byte[] data, int offset ) {
            int o = offset;
            time = data[ o++ ];
            count = data[ o++ ];
            overtime = data[ o++ ];
            o += reserved.length;
        }

        /**
         * Always 4 bytes; the reserved position stays zero, because the array is never copied.
         */
        public byte[] toBytes() {
            byte[] res = new byte[ 1 + 1 + 1 + reserved.length ];
            int o = 0;
            res[ o++ ] = time;
            res[ o++ ] = count;
            res[ o++ ] = overtime;
            o += reserved.length;
            return res;
        }
    }

    /** Extended info record whose optional blocks are selected by flag bits. */
    public static class ExtendedInfo {
        public int id;
        public byte flags;
        public byte option1;
        public byte[] data1 = null;
        public byte option2;
        public byte[] data2 = null;
        public byte option3;
        public byte[] data3 = null;
        public byte option4;
        public byte[] data4 = null;
        public byte option5;
        public byte[] data5 = null;

        /**
         * The size follows the caller's format bits 24 to 28, not the flags byte in the data. The
         * base is 5 bytes (id plus flags), and each set bit adds one option byte plus its block:
         * 0x1000000 adds 65, 0x2000000 adds 93, and each of 0x4000000, 0x8000000 and 0x10000000
         * adds 53. Format 0x05000000 gives 5 + 65 + 53 = 123, and all five bits give 322.
         */
        public static int sizeFor( int format ) {
            int size = 0;
            size += 4;
            size += 1;
            if ( ( format & 0x1000000 ) != 0 ) {
                size += 1;
                size += 64;
            }
            if ( ( format & 0x2000000 ) != 0 ) {
                size += 1;
                size += 92;
            }
            if ( ( format & 0x4000000 ) != 0 ) {
                size += 1;
                size += 52;
            }
            if ( ( format & 0x8000000 ) != 0 ) {
                size += 1;
                size += 52;
            }
            if ( ( format & 0x10000000 ) != 0 ) {
                size += 1;
                size += 52;
            }
            return size;
        }

        /**
         * Reads the blocks in the same order sizeFor counts them, so offset + sizeFor(format) is
         * the start of the next record. Blocks whose bit is clear stay null, and their option
         * bytes stay zero.
         */
        public ExtendedInfo( byte[] data, int offset, int format ) {
            int o = offset;
            id = ByteUtil.readInt( data, o );
            o += 4;
            flags = data[ o++ ];
            if ( ( format & 0x1000000 ) != 0 ) {
                option1 = data[ o++ ];
                data1 = new byte[ 64 ];
                System.arraycopy( data, o, data1, 0, data1.length );
                o += data1.length;
            }
            if ( ( format & 0x2000000 ) != 0 ) {
                option2 = data[ o++ ];
                data2 = new byte[ 92 ];
                System.arraycopy( data, o, data2, 0, data2.length );
                o += data2.length;
            }
            if ( ( format & 0x4000000 ) != 0 ) {
                option3 = data[ o++ ];
                data3 = new byte[ 52 ];
                System.arraycopy( data, o, data3, 0, data3.length );
                o += data3.length;
            }
            if ( ( format & 0x8000000 ) != 0 ) {
                option4 = data[ o++ ];
                data4 = new byte[ 52 ];
                System.arraycopy( data, o, data4, 0, data4.length );
                o += data4.length;
            }
            if ( ( format & 0x10000000 ) != 0 ) {
                option5 = data[ o++ ];
                data5 = new byte[ 52 ];
                System.arraycopy( data, o, data5, 0, data5.length );
                o += data5.length;
            }
        }
    }

    /** Payload block: type, two reserved bytes, flags and 60 data bytes. */
    public static class PayloadBlock {
        public byte type;
        public byte[] reserved = new byte[2];
        public byte flags;
        public byte[] data = new byte[60];
        /**
         * 64 bytes: type at 0, reserved bytes 1 and 2 skipped, flags at 3, and 60 data bytes at 4
         * to 63.
         */
        public PayloadBlock( byte[] buffer, int offset ) {
            int o = offset;
            type = buffer[ o++ ];
            o += reserved.length;
            flags = buffer[ o++ ];
            System.arraycopy( buffer, o, data, 0, data.length );
            o += data.length;
        }
        public static int size() {
            int size = 0;
            size += 4;
            size += 60;
            return size;
        }
    }

    /** Callbacks for decoded incoming frames. */
    public interface FrameCallback { void onFrame( int key, int arg1, int arg2, byte[] payload ); }
    /** Callback for decoded status set. */
    public interface StatusCallback {
        /**
         * Delivers the six records decoded from one status exchange in a single call.
         */
        void onStatus( DeviceStatus status,
                       TimerConfig timer,
                       TimeInfo time,
                       FlagInfo flag,
                       ScheduleInfo schedule,
                       ReservedInfo reserved );
    }
    /** Callback for decoded alarm list. */
    public interface AlarmsCallback { void onAlarms( List<AlarmRecord> alarms ); }
    /** Callback for decoded int count list. */
    public interface CountsCallback { void onCounts( List<CountInfo> infos ); }
    /** Callback for decoded folder list. */
    public interface FoldersCallback { void onFolders( List<RemoteFolderInfo> folders ); }
    /** Callback for decoded folder details. */
    public interface FolderDetailsCallback { void onFolderDetails( FolderDetails details ); }
    /** Callback for decoded extended info list. */
    public interface ExtendedCallback { void onExtended( List<ExtendedInfo> infos ); }

    /** Callback for a decoded time slot. */
    public interface TimeSlotCallback { void onTimeSlot( TimeSlot time ); }
    /** Callback for decoded payload blocks. */
    public interface BlocksCallback { void onBlocks( List<PayloadBlock> blocks ); }
    /** Generic data callback for simple message payloads. */
    public interface DataCallback { void onData( int key, byte[] payload ); }
    /** Callback for decoded file entries. */
    public interface FileEntriesCallback { void onFileEntries( List<FileEntry> entries ); }
    /** Callback for decoded folder status info. */
    public interface FolderStatusCallback { void onFolderStatus( FolderStatusInfo info ); }
    /** Callback for raw payloads. */
    public interface RawCallback { void onRaw( byte[] payload ); }
}
