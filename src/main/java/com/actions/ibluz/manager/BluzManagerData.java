/*
 * Groups the plain data holders, integer code tables and callback interfaces shared by the manager
 * API. The entry classes carry public mutable fields that other code fills in, and each renders
 * some of them as a colon-separated string for logs. AlarmEntry can cross process boundaries
 * through a Parcel, and PListEntry through Java serialization. The constant classes hold the int
 * codes that listener methods receive, with -1 meaning UNKNOWN in most of them. The listener
 * interfaces carry asynchronous results and state changes back to callers.
 */
package com.actions.ibluz.manager;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

import bluz.protocol.PacketTypes;

public class BluzManagerData {
	/**
	 * Serializable with no declared serialVersionUID, so adding, removing or retyping a field
	 * changes the computed ID and breaks reading streams written before the change.
	 */
	public static class PListEntry implements Serializable {
		public String name;
		public String mimeType;
		public String title;
		public String artist;
		public String album;
		public String genre;
		public int index;

		@Override
		public String toString() {
			// Fields print in the order index, mimeType, name, title, artist, album, genre; a null
			// field prints as "null".
			StringBuilder builder = new StringBuilder();
			builder.append(index);
			builder.append(":");
			builder.append(mimeType);
			builder.append(":");
			builder.append(name);
			builder.append(":");
			builder.append(title);
			builder.append(":");
			builder.append(artist);
			builder.append(":");
			builder.append(album);
			builder.append(":");
			builder.append(genre);
			return builder.toString();
		}
	}

	/**
	 * toString leaves out modeCommand, so two entries that differ only in that field print alike.
	 */
	public static class FolderEntry {
		public int value;
		public String name;
		public int modeCommand;

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();

			builder.append(value);
			builder.append(":");
			builder.append(name);
			return builder.toString();
		}
	}

	/**
	 * toString leaves out id, so entries that share source and name print alike.
	 */
	public static class RingEntry {
		public int source;
		public String name;
		public int id;

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append(source);
			builder.append(":");
			builder.append(name);
			return builder.toString();
		}
	}
	
	public static class RadioEntry {
		public int channel;
		public String name;
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append(channel);
			builder.append(":");
			builder.append(name);
			return builder.toString();
		}
	}

	/**
	 * Unlike PListEntry, index prints last here and mimeType first, so log lines from the two
	 * types do not line up by column.
	 */
	public static class MusicEntry {
		public String mimeType;
		public String name;
		public String title;
		public String artist;
		public String album;
		public String genre;
		public boolean lyric;
		public int index;

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append(mimeType);
			builder.append(":");
			builder.append(name);
			builder.append(":");
			builder.append(title);
			builder.append(":");
			builder.append(artist);
			builder.append(":");
			builder.append(album);
			builder.append(":");
			builder.append(genre);
			builder.append(":");
			builder.append(lyric);
			builder.append(":");
			builder.append(index);
			return builder.toString();
		}
	}

	/**
	 * Identity rests on index alone (see equals), and the fields are public, so changing index on
	 * an entry already in a HashSet or HashMap key leaves it in the wrong bucket.
	 */
	public static class AlarmEntry implements Parcelable {
		/**
		 * Defaults to true, so an entry built with the no-argument constructor starts with state
		 * set.
		 */
		public boolean state = true;
		public String title;
		public int hour;
		public int minute;
		/**
		 * Always allocated with seven slots, and the Parcel constructor reads straight into this
		 * array. Parcel.readBooleanArray fails when the written length differs, so whatever array
		 * is assigned here before writing must also hold seven values.
		 */
		public boolean[] repeat = new boolean[7];
		public int ringType;
		public int ringId;
		public int index;

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * The write order must match the read order in the private constructor exactly. Reordering
		 * or adding a field on one side only shifts every later value. state is wrapped in a
		 * one-element array, and the reader unwraps it the same way.
		 */
		public void writeToParcel(Parcel dest, int flags) {
			boolean[] values = new boolean[1];
			values[0] = state;
			dest.writeBooleanArray(values);
			dest.writeInt(index);
			dest.writeString(title);
			dest.writeInt(hour);
			dest.writeInt(minute);
			dest.writeBooleanArray(repeat);
			dest.writeInt(ringType);
			dest.writeInt(ringId);
		}

		/**
		 * Only CREATOR calls this, to rebuild an entry from the fields writeToParcel wrote.
		 */
		private AlarmEntry(Parcel in) {
			boolean[] values = new boolean[1];
			in.readBooleanArray(values);
			state = values[0];
			index = in.readInt();
			title = in.readString();
			hour = in.readInt();
			minute = in.readInt();
			// Reads into the seven-slot array made by the field initializer, so no new array is
			// allocated.
			in.readBooleanArray(repeat);
			ringType = in.readInt();
			ringId = in.readInt();
		}

		public AlarmEntry() {
		}

		/**
		 * For example, two entries with index 3 but hour 7 and hour 9 are equal, so a Set keeps
		 * only one of them.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (!(o instanceof AlarmEntry))
				return false;
			final AlarmEntry that = (AlarmEntry) o;
			return index == that.index;
		}

		/**
		 * Matches equals, which compares the index alone.
		 */
		@Override
		public int hashCode() {
			return index;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append(state);
			builder.append(":");
			builder.append(index);
			builder.append(":");
			builder.append(title);
			builder.append(":");
			builder.append(hour);
			builder.append(":");
			builder.append(minute);
			builder.append(":");
			builder.append(repeat);
			builder.append(":");
			builder.append(ringType);
			builder.append(":");
			builder.append(ringId);
			return builder.toString();
		}

		/**
		 * The Android Parcel machinery looks up this static field by the name CREATOR to unmarshal
		 * entries, so renaming it breaks reading from a Parcel.
		 */
		public static final Parcelable.Creator<AlarmEntry> CREATOR = new Parcelable.Creator<AlarmEntry>() {
			public AlarmEntry createFromParcel(Parcel in) {
				return new AlarmEntry(in);
			}

			public AlarmEntry[] newArray(int size) {
				return new AlarmEntry[size];
			}
		};
	}

	/**
	 * The codes jump from RADIO = 4 to ALARM = 8; values 5 to 7 have no name in this class.
	 */
	public static class FuncMode {
		public static final int UNKNOWN = -1;
		public static final int A2DP = 0;
		public static final int CARD = 1;
		public static final int USB = 2;
		public static final int LINEIN = 3;
		public static final int RADIO = 4;
		public static final int ALARM = 8;
		public static final int URECORD = 9;
		public static final int CRECORD = 10;
	}

	public static class PlayState {
		public static final int UNKNOWN = -1;
		public static final int PLAYING = 1;
		public static final int PAUSED = 2;
		public static final int WAITING = 3;
	}

	/**
	 * Value 2 has no name here.
	 */
	public static class LoopMode {
		public static final int UNKNOWN = -1;
		public static final int ALL = 0;
		public static final int SINGLE = 1;
		public static final int SHUFFLE = 3;
	}

	public static class EQMode {
		public static final int UNKNOWN = -1;
		public static final int NORMAL = 0;
		public static final int JAZZ = 1;
		public static final int POP = 2;
		public static final int CLASSIC = 3;
		public static final int SOFT = 4;
		public static final int DBB = 5;
		public static final int ROCK = 6;
		public static final int USER = 7;
	}

	/**
	 * SOURCE_COUNT is not itself a source. It equals the number of source codes 0 to 7, so it can
	 * size an array indexed by source.
	 */
	public static class RingSource {
		public static final int UHOST = 0;
		public static final int CARD = 1;
		public static final int FM = 2;
		public static final int INTERNAL = 3;
		public static final int EXTERNAL1 = 4;
		public static final int EXTERNAL2 = 5;
		public static final int EXTERNAL3 = 6;
		public static final int EXTERNAL4 = 7;
		public static final int SOURCE_COUNT = 8;
	}

	public static class BatteryState {
		public static final int UNKNOWN = -1;
		public static final int DISCHARGING = 0;
		public static final int CHARGING = 1;
		public static final int FULL = 2;
		public static final int NOBATTERY = 3;
	}

	public static class SwitchState {
		public static final int UNKNOWN = -1;
		public static final int OFF = 0;
		public static final int ON = 1;
	}

	public static class RadioBand {
		public static final int UNKNOWN = -1;
		public static final int CHINA_USA = 0;
		public static final int JAPAN = 1;
		public static final int EUROPE = 2;
		public static final int USER = 3;
	}

	/**
	 * Fifteen flags numbered 0 to 14, with no UNKNOWN value, unlike most tables here.
	 */
	public static class FeatureFlag {
		public static final int A2DP = 0;
		public static final int SDCARD = 1;
		public static final int UHOST = 2;
		public static final int REC_PLAYBACK = 3;
		public static final int FOLDER = 4;
		public static final int FMRADIO = 5;
		public static final int LINEIN = 6;
		public static final int REC_MIC = 7;
		public static final int REC_FM = 8;
		public static final int REC_AUX = 9;
		public static final int ALARM = 10;
		public static final int RING_BUILDIN = 11;
		public static final int RING_FOLDER = 12;
		public static final int RING_PLAYLIST = 13;
		public static final int RING_FM = 14;
	}

	public static class AppStatus {
		public static final int UNLINK = 0;
		public static final int BUSY = 1;
		public static final int FRONTGROUND = 2;
		public static final int BACKGROUND = 3;
	}

	/**
	 * Codes start at 1, so 0 is not a valid command type in this table.
	 */
	public static class CommandType {
		public static final int APP = 1;
		public static final int CTL = 2;
		public static final int QUE = 3;
		public static final int SET = 4;
		public static final int ANS = 5;
	}

	public static class TransferMode {
		public static final int NORMAL = 0;
		public static final int SECURITY = 1;
	}

	public static interface OnManagerReadyListener {
		public abstract void onReady();
	}

	public static interface OnModeChangedListener {
		public abstract void onChanged(int mode);
	}

	public static interface OnVolumeChangedListener {
		public abstract void onChanged(int volume, boolean mute);
	}

	public static interface OnBatteryChangedListener {
		public abstract void onChanged(int state, boolean show);
	}

	public static interface OnMusicEntryChangedListener {
		public abstract void onChanged(BluzManagerData.MusicEntry entry);
	}

	/**
	 * Bundles four callbacks whose volume, battery and mode signatures match
	 * OnVolumeChangedListener, OnBatteryChangedListener and OnModeChangedListener.
	 */
	public static interface OnGlobalUIChangedListener {
		public abstract void onVolumeChanged(int volume, boolean mute);

		public abstract void onBatteryChanged(int state, boolean show);

		public abstract void onModeChanged(int mode);

		public abstract void onEQChanged(int mode);
	}

	public static interface OnMusicUIChangedListener {
		public abstract void onStateChanged(int state);

		public abstract void onLoopChanged(int loopMode);
	}

	public static interface OnAuxUIChangedListener {
		public abstract void onStateChanged(int state);
	}

	public static interface OnRadioUIChangedListener {
		public abstract void onStateChanged(int state);

		public abstract void onChannelChanged(int channel);
		
		/**
		 * The parameter carries a RadioBand value.
		 */
		public abstract void onBandChanged(int band);
	}

	public static interface OnAlarmUIChangedListener {
		public abstract void onStateChanged(int state);
	}

	public static interface OnPListEntryReadyListener {
		public abstract void onReady(List<BluzManagerData.PListEntry> entries);
	}

	/**
	 * Delivers the lyric payload as raw bytes; nothing here decodes it.
	 */
	public static interface OnLyricEntryReadyListener {
		public abstract void onReady(byte[] entries);
	}

	public static interface OnCustomCommandListener {
		public abstract void onReady(int type, int subtype, int argument,
				byte[] data);
	}

	/**
	 * data is a whole frame, as PacketCodec.PacketBuilder builds it.
	 */
	public static interface OnCustomDataListener {
		public abstract void onReceive(byte[] data);
	}

	public static interface OnRemoteMusicFoldersStatusListener {
		public abstract void onReady(PacketTypes.FolderStatusInfo info);
	}

	public static interface OnRemoteMusicFoldersReadyListener {
		public abstract void onReady(List<PacketTypes.RemoteFolderInfo> folders);
	}

	public static interface OnHotplugChangedListener {
		public abstract void onUhostChanged(boolean insert);

		public abstract void onCardChanged(boolean insert);

		public abstract void onLineinChanged(boolean insert);
	}

	public static interface OnScanCompletionListener {
		public abstract void onCompletion(
				List<BluzManagerData.RadioEntry> entries);
	}

	/**
	 * Handed to OnMessageListener.onDialog so that the receiver can report the dialog's outcome
	 * back through these three methods.
	 */
	public static interface CallbackListener {
		public abstract void onPositive();

		public abstract void onNegative();

		public abstract void onReceive(int value);
	}

	public static interface OnMessageListener {
		public abstract void onToast(int type);

		public abstract void onDialog(int type, int value,
				BluzManagerData.CallbackListener listener);

		public abstract void onCancel();
	}
}
