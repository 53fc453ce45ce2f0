package com.actions.ibluz.client;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.actions.ibluz.factory.IBluzIO;

import java.util.ArrayList;

import bluz.protocol.BluzTransceiver;
import bluz.protocol.PacketTypes;
import bluz.protocol.TransceiverListener;

/**
 * @hide
 */
public class BluzClient implements TransceiverListener.FrameListener {

	/**
	 * create object with transport object. The transport object refers to a
	 * data stream.
	 * 
	 * @param transport
	 */
	public BluzClient(IBluzIO transport) {
		// The worker is started before this client is registered as its response listener, and
		// before the handler exists.
		worker = new BluzTransceiver(transport);
		worker.start();
		worker.setListener(this);
		// new Handler() binds to the calling thread's Looper. The constructor must run on a thread
		// that has one, and every handler-dispatched callback runs on that thread.
		createHandler();
	}

	/**
	 * Register listener to get the radio channel list
	 * 
	 * @param listener
	 */
	public void setRadioListListener(BluzProtocol.DwordListener listener) {
		// Each listener setter stores the listener first and then sends its request key, so the
		// reply finds the listener in place.
		this.dwordListener = listener;
		this.sendKey(0x5120);
	}

	/**
	 * Register listener to get Alarms value
	 * 
	 * @param listener
	 */
	public void setAlarmListener(BluzProtocol.AlarmListener listener) {
		this.alarmListener = listener;
		this.sendKey(0x5130);
	}

	/**
	 * set the alarm in the device
	 * 
	 * @param id
	 *            the alarm Id
	 * @param enable
	 *            set Alarm enable flag,true = enable,false = disable
	 * @param value
	 *            Alarm instance
	 */
	public void setAlarm(int id, boolean enable, BluzProtocol.Alarm value) {
		// A null alarm sends no payload. Otherwise the 44-byte layout from Alarm.toBytes is sent,
		// with id and the enable flag as 1 or 0 in the two argument slots.
		this.sendPacket(0x5330, id, enable ? 1 : 0, (value == null) ? null
				: value.toBytes());
	}

	/**
	 * delete the alarm in the device
	 * 
	 * @param id
	 *            the alarm id
	 */
	public void deleteAlarm(int id) {
		this.sendWithArg(0x5331, id);
	}

	/**
	 * query the ring list of the device
	 * 
	 * @param listener
	 */
	public void setRingListener(BluzProtocol.RecordListener listener) {
		recordListener = listener;
		sendKey(0x5131);
	}

	/**
	 * play an entry by index
	 * 
	 * @param id
	 *            the entry index
	 */
	public void playIndex(int id) {
		this.sendWithArg(0x5311, id);
	}

	public void snoozeAlarm() {
		this.sendKey(0x432C);
	}

	public void stopAlarm() {
		this.sendKey(0x432D);
	}

	/**
	 * query the ring folders
	 * 
	 * @param listener
	 */
	public void queryRingFolders(BluzProtocol.ItemListener listener) {
		itemListener = listener;
		// -1 is sent as the argument. This shares the itemListener field with setFolderListener, so
		// whichever was set last receives the next item list.
		sendWithArg(0x5132, -1);
	}

	/**
	 * set system status listener to get system report
	 * 
	 * @param listener
	 */
	public void setStatusListener(BluzProtocol.StatusListener listener) {
		statusListener = listener;
		sendKey(0x5100);
	}

	/**
	 * set the device clock
	 * 
	 * @param c
	 */
	public void setClock(BluzProtocol.ClockTime c) {
		// 0x5300 is shared by setClock, setVolume, setEqMode and setEqParam. Argument 0 selects
		// which one: 0 clock, 1 volume, 2 equalizer mode, 3 equalizer parameters.
		sendWithBuffer(0x5300, 0, c.toBytes());
	}

	/**
	 * set the device mode
	 * 
	 * @param m
	 */
	public void setMode(int m) {
		// Modes 0 to 4 and 8 to 10 map to fixed keys. Any other value becomes 0x5000 plus its low
		// byte, e.g. m=5 gives 0x5005 and m=0x105 also gives 0x5005.
		int command = 0;
		switch (m) {
		case 0:
			command = 0x500A;
			break;
		case 1:
			command = 0x500F;
			break;
		case 2:
			command = 0x5010;
			break;
		case 3:
			command = 0x500C;
			break;
		case 4:
			command = 0x500D;
			break;
		case 8:
			command = 0x500E;
			break;
		case 9:
			command = 0x5012;
			break;
		case 10:
			command = 0x5011;
			break;
		default:
			command = 0x5000 + (m & 0xFF);
			break;
		}
		this.sendKey(command);
	}

	public void setVolume(int v) {
		this.sendWithArgs(0x5300, 1, v);
	}

	public void switchMute() {
		this.sendKey(0x4312);
	}

	/**
	 * set channel disconnect time
	 * 
	 * @param time
	 */
	public void setTimeout(int time) {
		// 0x5302 is shared with selectDevice. Argument 0 selects the timeout and 1 selects the
		// device.
		this.sendWithArgs(0x5302, 0, time);
	}

	/**
	 * select a device to connect
	 * 
	 * @param id
	 */
	public void selectDevice(int id) {
		this.sendWithArgs(0x5302, 1, id);
	}

	/**
	 * set equalizer mode
	 * 
	 * @param mode
	 */
	public void setEqMode(int mode) {
		this.sendWithArgs(0x5300, 2, mode);
	}

	/**
	 * set the equalizer parameters
	 * 
	 * @param bands
	 */
	public void setEqParam(BluzProtocol.WeekRepeat bands) {
		this.sendWithBuffer(0x5300, 3, bands.getDays());
	}

	public void muteAux() {
		// Sends the same key, 0x430B, as previous.
		this.sendKey(0x430B);
	}

	/**
	 * get the music folders
	 * 
	 * @param listener
	 */
	public void setFolderListener(BluzProtocol.ItemListener listener) {
		this.itemListener = listener;
		sendKey(0x5103);
	}

	/**
	 * get the feature mask of the device
	 * 
	 * @param listener
	 */
	public void setFeatureListener(BluzProtocol.RawListener listener) {
		this.featureListener = listener;
		this.sendKey(0x5102);
	}

	/**
	 * send a raw command packet
	 * 
	 * @param cmd
	 * @param arg0
	 * @param arg1
	 * @param data
	 */
	public void sendRaw(int cmd, int arg0, int arg1, byte[] data) {
		this.sendPacket(cmd, arg0, arg1, data);
	}

	public void cancelRadioScan() {
		this.sendKey(0x4323);
	}

	public void scanRadio() {
		this.sendKey(0x4324);
	}

	public void previous() {
		this.sendKey(0x430B);
	}

	public void next() {
		this.sendKey(0x430C);
	}

	public void pause() {
		sendKey(0x430D);
	}

	public void play() {
		sendKey(0x430E);
	}

	/**
	 * set the play list
	 * 
	 * @param buffer
	 */
	public void setPList(byte[] buffer) {
		this.sendWithData(0x5312, buffer);
	}

	/**
	 * get play list entries of the device
	 * 
	 * @param start
	 * @param count
	 * @param listener
	 */
	public void queryPList(int start, int count, BluzProtocol.ExtendedListener listener) {
		this.extListener = listener;
		this.sendWithArgs(0x5112, start, count);
	}

	/**
	 * request device information
	 */
	public void requestInfo() {
		this.sendWithArg(0x5301, 0);
	}

	/**
	 * get the current song
	 * 
	 * @param listener
	 */
	public void setSongListener(BluzProtocol.InfoListener listener) {
		infoListener = listener;
		sendKey(0x5110);
	}

	/**
	 * get the lyric of the current song
	 * 
	 * @param listener
	 */
	public void setLyricListener(BluzProtocol.DataListener listener) {
		dataListener = listener;
		sendKey(0x5111);
	}

	public void switchRadioMute() {
		sendKey(0x4327);
	}

	/**
	 * set the play mode
	 * 
	 * @param mode
	 */
	public void setRepeatMode(int mode) {
		this.sendWithArgs(0x5310, 0, mode);
	}

	/**
	 * select a channel
	 * 
	 * @param channel
	 */
	public void selectChannel(int channel) {
		this.sendWithArg(0x5321, channel);
	}

	/**
	 * select a frequency band
	 * 
	 * @param band
	 */
	public void setBand(int band) {
		this.sendWithArg(0x5320, band);
	}

	/**
	 * query the status of the remote music folders
	 * 
	 * @param callback
	 */
	public void queryFolderStatus(PacketTypes.FolderStatusCallback callback) {
		folderStatusCallback = callback;
		sendKey(0x5113);
	}

	/**
	 * query the remote music folders of a type
	 * 
	 * @param type
	 * @param flags
	 * @param callback
	 */
	public void queryFolders(int type, int flags, PacketTypes.FoldersCallback callback) {
		foldersCallback = callback;
		sendWithArgs(0x5114, type, flags);
	}

	/**
	 * send a ready-built frame as it is
	 * 
	 * @param frame
	 */
	public void sendFrame(byte[] frame) {
		this.worker.sendFrame(frame);
	}

	/**
	 * set the listener for all other events
	 * 
	 * @param listener
	 */
	public void setDefaultListener(BluzProtocol.RawListener listener) {
		// Unlike the other setters, this one sends nothing. It only receives handler-dispatched
		// commands that no other case handles.
		this.defaultListener = listener;
	}

	/**
	 * Integer.MIN_VALUE fills any argument slot that carries no value. The send helpers differ
	 * only in which slots get real values and whether data is attached.
	 */
	private void sendKey(int key) {
		this.sendPacket(key, Integer.MIN_VALUE, Integer.MIN_VALUE, null);
	}

	private void sendWithArg(int key, int arg0) {
		this.sendPacket(key, arg0, Integer.MIN_VALUE, null);
	}

	private void sendWithBuffer(int key, int arg0, byte[] data) {
		this.sendPacket(key, arg0, Integer.MIN_VALUE, data);
	}

	private void sendWithArgs(int key, int arg0, int arg1) {
		this.sendPacket(key, arg0, arg1, null);
	}

	private void sendWithData(int key, byte[] data) {
		this.sendPacket(key, Integer.MIN_VALUE, Integer.MIN_VALUE, data);
	}

	private void sendPacket(int cmd, int arg0, int arg1, byte[] data) {

		// Every outgoing command goes through the worker queue, so this call returns before
		// anything is transmitted.
		this.worker.send(cmd, arg0, arg1, data);
	}

	public void setEnabled(boolean enable) {
		this.worker.setEnabled(enable);
	}

	private BluzProtocol.DwordListener dwordListener = null;
	private BluzProtocol.AlarmListener alarmListener = null;
	private BluzProtocol.RecordListener recordListener = null;
	private volatile BluzProtocol.ItemListener itemListener = null;
	private BluzProtocol.StatusListener statusListener = null;
	private BluzProtocol.InfoListener infoListener = null;
	private BluzProtocol.DataListener dataListener = null;
	private BluzProtocol.ExtendedListener extListener = null;
	private BluzProtocol.RawListener defaultListener = null;
	private BluzProtocol.RawListener featureListener = null;
	private PacketTypes.FolderStatusCallback folderStatusCallback = null;
	private PacketTypes.FoldersCallback foldersCallback = null;
	private BluzTransceiver worker = null;

	private static final String TAG = "BluzClient";

	/**
	 * Holds arg0 of the last 0x4102 feature event. It is later used as the flag word that sizes and
	 * parses extended records, and stays -1 until such an event arrives.
	 */
	private int featureFlags = -1;

	// item lists and raw events are dispatched directly on the worker thread
	private boolean needsHandler(int command) {
		// Only 0x4102, 0x4103 and 0x4132 bypass the handler. Every other response is posted to the
		// handler thread.
		return !((command == 0x4103)
				|| (command == 0x4132) || (command == 0x4102));
	}

	private void dispatchOnThread(int command, int arg0, int arg1, byte[] buffer) {
		switch (command) {
		case 0x4102:
			if (featureListener != null) {
				// This is set only when a feature listener is present, so without one featureFlags
				// keeps its previous value.
				this.featureFlags = arg0;
				featureListener.onRaw(command, arg0, arg1, buffer);
			}
			break;
		case 0x4103:
		case 0x4132: {
			BluzProtocol.ItemListener listener = itemListener;
			if (listener != null) {
				// The item listener is one-shot: it is cleared before delivery, so one set meanwhile
				// stays. The info, data, dword, alarm and record listeners below are one-shot too,
				// while the status, extended and default listeners stay registered.
				itemListener = null;
				int offset = 0;
				ArrayList<BluzProtocol.Item> list = new ArrayList<BluzProtocol.Item>();
				int itemSize = BluzProtocol.Item.getSize();
				// Parsing stops at arg0 items or when a full 32-byte item no longer fits. For
				// example, arg0=3 with an 80-byte buffer yields 2 items.
				for (int i = 0; i < arg0 && buffer != null
						&& offset + itemSize <= buffer.length; i++) {
					BluzProtocol.Item item = new BluzProtocol.Item(buffer,
							offset);
					list.add(item);
					offset += BluzProtocol.Item.getSize();
				}
				listener.onItems(list);
			}
		}
			break;
		default:
			Log.w(TAG, "invalid command in non main thread:" + command);
			break;
		}
	}

	@Override
	public void onFrame(int command, int arg0, int arg1, byte[] buffer) {

		if (this.needsHandler(command)) {
			if (handler != null) {
				Message msg = handler.obtainMessage(command, arg0, arg1, buffer);
				handler.sendMessage(msg);
			} else {
				// Responses arriving before createHandler has run are dropped with only a log
				// line.
				Log.w(TAG, "Handler not ready yet");
			}

		} else {
			this.dispatchOnThread(command, arg0, arg1, buffer);
		}

	}

	private Handler handler = null;

	@SuppressLint("HandlerLeak")
	private void createHandler() {
		handler = new Handler() {
			public void handleMessage(Message msg) {

				byte[] buffer = (byte[]) msg.obj;
				// Status reports are excluded from verbose logging.
				if (msg.what != 0x4100) {
					Log.v(TAG, "msg what:" + msg.what);
				}
				switch (msg.what) {
				case 0x4100: {
					if (statusListener != null) {
						int offset = 0;
						BluzProtocol.Settings settings = null;
						BluzProtocol.Report report = null;
						BluzProtocol.Extension ext = null;
						BluzProtocol.Status status = new BluzProtocol.Status(buffer, offset);
						// A buffer of exactly 24 bytes carries only the Status, and null is passed
						// for the other three. Anything longer has a trailing block whose kind
						// depends on status.mode: 3 for Extension, 4 for Report, and Settings
						// otherwise.
						if (buffer.length > BluzProtocol.Status.getSize()) {
							offset += BluzProtocol.Status.getSize();
							switch (status.mode) {
							case 3:
								ext = new BluzProtocol.Extension(buffer, offset);
								break;
							case 4:
								report = new BluzProtocol.Report(buffer, offset);
								break;
							default:
								settings = new BluzProtocol.Settings(buffer, offset);
								break;
							}

						}

						statusListener.onStatus(status, settings, report, ext);
					}
				}
					break;
				case 0x4110: {
					if (infoListener != null) {
						BluzProtocol.DeviceInfo info = new BluzProtocol.DeviceInfo(buffer, 0);
						infoListener.onInfo(info);
						infoListener = null;
					}
				}
					break;
				case 0x4111: {
					if (dataListener != null) {
						dataListener.onData(msg.arg1, buffer);
						dataListener = null;
					}
				}
					break;
				case 0x4112: {
					if (extListener != null) {
						int offset = 0;
						ArrayList<BluzProtocol.ExtendedRecord> list = new ArrayList<BluzProtocol.ExtendedRecord>();
						// The record size comes from the flags of the last feature event. With
						// featureFlags = 0x01000000 each record is 5+1+64 = 70 bytes.
						int recordSize = BluzProtocol.ExtendedRecord.sizeFor(featureFlags);
						for (int i = 0; i < msg.arg1 && buffer != null
								&& offset + recordSize <= buffer.length; i++) {
							BluzProtocol.ExtendedRecord record = new BluzProtocol.ExtendedRecord(buffer,
									offset, featureFlags);
							list.add(record);
							offset += BluzProtocol.ExtendedRecord.sizeFor(featureFlags);
						}
						extListener.onExtended(list);
					}
				}
					break;
				case 0x4120: {
					if (dwordListener != null) {
						int offset = 0;
						ArrayList<BluzProtocol.DwordValue> list = new ArrayList<BluzProtocol.DwordValue>();
						// There is no count here, so as many 4-byte values are read as fit. A
						// 10-byte buffer yields 2 values.
						while (buffer != null && offset + BluzProtocol.DwordValue.getSize() <= buffer.length) {
							BluzProtocol.DwordValue value = new BluzProtocol.DwordValue(buffer, offset);
							list.add(value);
							offset += BluzProtocol.DwordValue.getSize();
						}
						dwordListener.onDwords(list);
						dwordListener = null;
					}
				}
					break;
				case 0x4130: {
					if (alarmListener != null) {
						int offset = 0;
						ArrayList<BluzProtocol.Alarm> list = new ArrayList<BluzProtocol.Alarm>();
						while (buffer != null && offset + BluzProtocol.Alarm.getSize() <= buffer.length) {
							BluzProtocol.Alarm value = new BluzProtocol.Alarm(buffer, offset);
							list.add(value);
							offset += BluzProtocol.Alarm.getSize();
						}
						alarmListener.onAlarms(list);
						alarmListener = null;
					}
				}
					break;
				case 0x4131: {
					if (recordListener != null) {
						int offset = 0;
						ArrayList<BluzProtocol.RecordEntry> list = new ArrayList<BluzProtocol.RecordEntry>();
						int entrySize = BluzProtocol.RecordEntry.getSize();
						for (int i = 0; i < msg.arg1 && buffer != null
								&& offset + entrySize <= buffer.length; i++) {
							BluzProtocol.RecordEntry item = new BluzProtocol.RecordEntry(buffer, offset);
							list.add(item);
							offset += BluzProtocol.RecordEntry.getSize();
						}

						recordListener.onRecords(list);
						recordListener = null;
					}
				}
					break;
				case 0x4113: {
					if (folderStatusCallback != null) {
						folderStatusCallback.onFolderStatus(new PacketTypes.FolderStatusInfo(msg.arg1, buffer));
						folderStatusCallback = null;
					}
				}
					break;
				case 0x4114: {
					if (foldersCallback != null) {
						int offset = 0;
						ArrayList<PacketTypes.RemoteFolderInfo> list = new ArrayList<PacketTypes.RemoteFolderInfo>();
						int folderSize = PacketTypes.RemoteFolderInfo.size();
						for (int i = 0; i < msg.arg1 && buffer != null
								&& offset + folderSize <= buffer.length; i++) {
							list.add(new PacketTypes.RemoteFolderInfo(buffer, offset));
							offset += folderSize;
						}
						foldersCallback.onFolders(list);
						foldersCallback = null;
					}
				}
					break;
				default: {
					if (defaultListener != null) {
						defaultListener.onRaw(msg.what, msg.arg1, msg.arg2, buffer);

					}
				}
					break;
				}

			}
		};
	}

}
