/*
 * Bridges an app to a connected audio device through a BluzClient built on the device's IO. Setter
 * methods forward straight to the client, while device state comes back through a polling loop.
 * Construction requests the feature mask and, when supported, the folder list, then waits on
 * latches before it starts polling and fires the ready listener. Each poll reply is split into
 * music, radio, aux and global parts, which are compared with cached fields so that only
 * differences reach the UI listeners. The inner alarm, radio, aux and music controllers share
 * those cached fields and the handler, and each signals readiness through the single one-shot
 * manager-ready listener.
 */
package com.actions.ibluz.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import com.actions.ibluz.client.BluzClient;
import com.actions.ibluz.client.BluzProtocol.Alarm;
import com.actions.ibluz.client.BluzProtocol.AlarmListener;
import com.actions.ibluz.client.BluzProtocol.ClockTime;
import com.actions.ibluz.client.BluzProtocol.DataListener;
import com.actions.ibluz.client.BluzProtocol.DeviceInfo;
import com.actions.ibluz.client.BluzProtocol.DwordListener;
import com.actions.ibluz.client.BluzProtocol.DwordValue;
import com.actions.ibluz.client.BluzProtocol.RawListener;
import com.actions.ibluz.client.BluzProtocol.ExtendedListener;
import com.actions.ibluz.client.BluzProtocol.ExtendedRecord;
import com.actions.ibluz.client.BluzProtocol.Extension;
import com.actions.ibluz.client.BluzProtocol.InfoListener;
import com.actions.ibluz.client.BluzProtocol.Item;
import com.actions.ibluz.client.BluzProtocol.ItemListener;
import com.actions.ibluz.client.BluzProtocol.RecordEntry;
import com.actions.ibluz.client.BluzProtocol.RecordListener;
import com.actions.ibluz.client.BluzProtocol.Report;
import com.actions.ibluz.client.BluzProtocol.Settings;
import com.actions.ibluz.client.BluzProtocol.Status;
import com.actions.ibluz.client.BluzProtocol.StatusListener;
import com.actions.ibluz.client.BluzProtocol.WeekRepeat;
import com.actions.ibluz.factory.IBluzDevice;
import com.actions.ibluz.manager.BluzManagerData.AlarmEntry;
import com.actions.ibluz.manager.BluzManagerData.CallbackListener;
import com.actions.ibluz.manager.BluzManagerData.CommandType;
import com.actions.ibluz.manager.BluzManagerData.FeatureFlag;
import com.actions.ibluz.manager.BluzManagerData.FolderEntry;
import com.actions.ibluz.manager.BluzManagerData.FuncMode;
import com.actions.ibluz.manager.BluzManagerData.MusicEntry;
import com.actions.ibluz.manager.BluzManagerData.OnAlarmUIChangedListener;
import com.actions.ibluz.manager.BluzManagerData.OnAuxUIChangedListener;
import com.actions.ibluz.manager.BluzManagerData.OnCustomCommandListener;
import com.actions.ibluz.manager.BluzManagerData.OnCustomDataListener;
import com.actions.ibluz.manager.BluzManagerData.OnGlobalUIChangedListener;
import com.actions.ibluz.manager.BluzManagerData.OnHotplugChangedListener;
import com.actions.ibluz.manager.BluzManagerData.OnLyricEntryReadyListener;
import com.actions.ibluz.manager.BluzManagerData.OnManagerReadyListener;
import com.actions.ibluz.manager.BluzManagerData.OnMessageListener;
import com.actions.ibluz.manager.BluzManagerData.OnMusicEntryChangedListener;
import com.actions.ibluz.manager.BluzManagerData.OnMusicUIChangedListener;
import com.actions.ibluz.manager.BluzManagerData.OnPListEntryReadyListener;
import com.actions.ibluz.manager.BluzManagerData.OnRadioUIChangedListener;
import com.actions.ibluz.manager.BluzManagerData.OnRemoteMusicFoldersReadyListener;
import com.actions.ibluz.manager.BluzManagerData.OnRemoteMusicFoldersStatusListener;
import com.actions.ibluz.manager.BluzManagerData.OnScanCompletionListener;
import com.actions.ibluz.manager.BluzManagerData.PListEntry;
import com.actions.ibluz.manager.BluzManagerData.RadioEntry;
import com.actions.ibluz.manager.BluzManagerData.RingEntry;
import com.actions.ibluz.manager.BluzManagerData.TransferMode;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import bluz.protocol.PacketCodec.PacketBuilder;
import bluz.protocol.PacketTypes;

/*
 * control the device, get status from device
 */
public class BluzManager implements IBluzManager, IGlobalManager {
    private static final String TAG = "BluzManager";

    /**
     * Every command and query goes through this client; it is created once in initProtocol and
     * never replaced.
     */
    private BluzClient protocolClient;
    private IBluzDevice device;

    private AlarmController alarmManager;
    private RadioController radioManager;
    private MusicController musicManager;
    private AuxController auxManager;

    // global status
    private OnGlobalUIChangedListener globalUIListener = null;
    private OnManagerReadyListener managerReadyListener = null;
    private OnHotplugChangedListener hotplugListener = null;
    private OnMessageListener messageListener = null;
    private OnCustomCommandListener customCommandListener = null;
    /**
     * A copy-on-write list lets listeners be added or removed while defaultListener iterates over
     * it.
     */
    private List<OnCustomDataListener> customDataListeners = new CopyOnWriteArrayList<OnCustomDataListener>();
    /**
     * Replaced by each status reply; until the first reply arrives, getMaxVolume reads the
     * defaults of a new Status.
     */
    private Status lastStatus = new Status();
    /**
     * Filled by the folder callback and returned as is by getMusicFolderList, so callers see later
     * refreshes through the same list object.
     */
    private ArrayList<FolderEntry> folderList = new ArrayList<FolderEntry>();
    /**
     * Each latch is counted down once by its callback; awaitInitialState waits on both with
     * timeouts, so a silent device delays startup by at most three seconds.
     */
    private CountDownLatch folderLatch = null;
    private CountDownLatch featureLatch = null;
    /**
     * True when no poll is outstanding. sendPoll clears it and a status reply sets it again, which
     * is how pollTimeout detects a missed reply.
     */
    private boolean awaitingPoll = true;
    /**
     * Counts consecutive timeouts without a status reply; each reply resets it to zero.
     */
    private int missedPolls = 0;
    /**
     * While false, pollTask does nothing, so polling stops until setForeground(true) schedules it
     * again.
     */
    private boolean foreground = true;
    private boolean contentChanged =false;
    /**
     * Bit mask read by isFeatureSupport; this default applies until the device's feature reply
     * overwrites it.
     */
    private long featureFlags = 1091L;
    /**
     * These cached values start at 0, and the listener setters reset some of them to -1 so that
     * the next status reply differs and reports the current values.
     */
    private int batteryLevel;
    private int batteryCharging;
    private int volume;
    private int eqMode;
    private int mode;
    private int cardState;
    private int uhostState;
    private int lineinState;
    private int muteState;
    /**
     * Set when a card or USB host becomes present. updateGlobalState then reports the mode again
     * on a later poll, even if the mode number has not changed, as long as the mode is an active
     * one.
     */
    private boolean pendingModeCheck;

    /**
     * Maps a command type and a code to one int key by adding a fixed offset per type, after
     * checking the code against that type's allowed range. Any other type, or a code out of range,
     * gives -1. For example, APP with 0x18 gives 0x5018 and CTL with 0x33 gives 0x4333, while APP
     * with 0x22 gives -1.
     */
    public static int buildKey(int mode, int what) {
        int result = -1;
        switch (mode) {
        case CommandType.APP:
            if (what >= 0x18 && what <= 0x21) {
                result = what + 0x5000;
            } else {
                result = -1;
            }
            break;
        case CommandType.CTL:
            if ((what >= 0x00 && what <= 0x09) || (what >= 0x32 && what <= 0x3b)) {
                result = what + 0x4300;
            } else {
                result = -1;
            }
            break;
        case CommandType.QUE:
            if (what >= 0x80 && what <= 0xbf) {
                result = what + 0x5100;
            } else {
                result = -1;
            }
            break;
        case CommandType.SET:
            if (what >= 0x80 && what <= 0xbf) {
                result = what + 0x5300;
            } else {
                result = -1;
            }
            break;
        case CommandType.ANS:
            if (what >= 0x80 && what <= 0xbf) {
                result = what + 0x4100;
            } else {
                result = -1;
            }
            break;
        default:
            result = -1;
        }
        return result;
    }

    /**
     * Only the device and the ready listener are stored before the protocol starts; the context
     * argument is not kept. The ready listener fires later, from awaitInitialState.
     */
    public BluzManager(Context context, IBluzDevice device, OnManagerReadyListener listener) {
        Log.v(TAG, "BluzManager create");
        this.device = device;
        managerReadyListener = listener;

        initProtocol();
    }

    /**
     * Runs on the handler's thread and blocks it for up to two seconds while waiting for the
     * feature mask. If the folder feature bit is set, it then waits up to one more second for the
     * folder list. A timeout is not treated as an error: startup continues with whatever state has
     * arrived, the first poll is scheduled and the ready listener fires.
     */
    private void awaitInitialState() {
        try {
            featureLatch.await(2000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Folder data is waited for only when the device has the folder feature; otherwise
        // folderList stays empty.
        if (isFeatureSupport(FeatureFlag.FOLDER)) {
            try {
                folderLatch.await(1000, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Polling starts only after the initial waits, so the first status reply is handled once
        // features and folders are known.
        schedulePoll(100);
        notifyReady();
    }

    private void initProtocol() {
        protocolClient = new BluzClient(device.getIO());
        protocolClient.setDefaultListener(defaultListener);

        requestFeatures();

        // Deferring the wait by 100 ms keeps the constructor from blocking; the waiting itself
        // happens later on the handler's thread.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                awaitInitialState();
            }
        }, 100);
    }

    @Override
    public void setTransferMode(int mode) {
        // Only the SECURITY transfer mode enables the client; any other mode value disables it.
        boolean enable = (mode == TransferMode.SECURITY);
        protocolClient.setEnabled(enable);
    }

    private void requestFeatures() {
        featureLatch = new CountDownLatch(1);
        protocolClient.setFeatureListener(new RawListener() {

            @Override
            public void onRaw(int what, int arg1, int arg2, byte[] obj) {
                // The 64-bit mask takes arg2 as the high word and arg1 as the low word. The low
                // word is masked so that a negative arg1 does not sign-extend. For example, arg1 =
                // -1 and arg2 = 0 give 0xFFFFFFFF, not -1.
                featureFlags = ((long) arg2 << 32) | (arg1 & 0xffffffffL);
                Log.i(TAG, "feature suport:" + featureFlags);
                // Folders are requested before the latch is released, so awaitInitialState finds
                // the folder latch already created when it checks the feature.
                if (isFeatureSupport(FeatureFlag.FOLDER)) {
                    requestFolders();
                }
                featureLatch.countDown();
            }
        });
    }

    private void requestFolders() {
        folderLatch = new CountDownLatch(1);
        protocolClient.setFolderListener(new ItemListener() {

            @Override
            public void onItems(List<Item> items) {
                // A null list keeps the previous folders, but the latch is still released so that
                // startup does not wait the full second.
                if (items != null) {
                    folderList.clear();
                    // Folders get consecutive values starting at 16 and keep the device's type in
                    // modeCommand with 0x100 set. For example, items with types 3 and 5 become
                    // values 16 and 17, with modeCommands 0x103 and 0x105.
                    int id = 16;
                    for (Item item : items) {
                        FolderEntry re = toFolderEntry(item);
                        re.modeCommand = re.value | 0x100;
                        re.value = id++;
                        folderList.add(re);
                    }
                }
                folderLatch.countDown();
            }

        });
    }

    @Override
    public void setSystemTime() {
        // Uses the current time in the default time zone.
        setSystemTime(Calendar.getInstance());
    }

    @Override
    public void setSystemTime(Calendar c) {
        ClockTime info = new ClockTime();
        info.year = (byte) (c.get(Calendar.YEAR) % 256);
        info.month = (byte) (c.get(Calendar.YEAR) / 256);
        info.day = (byte) (c.get(Calendar.MONTH) + 1);
        info.hour = (byte) c.get(Calendar.DATE);
        info.minute = (byte) c.get(Calendar.HOUR_OF_DAY);
        info.second = (byte) c.get(Calendar.MINUTE);
        info.weekday = (byte) c.get(Calendar.SECOND);
        protocolClient.setClock(info);
    }

    @Override
    public void setMode(int mode) {
        protocolClient.setMode(mode);
    }

    @Override
    public void setVolume(int volume) {
        protocolClient.setVolume(volume);
    }

    @Override
    public void switchMute() {
        protocolClient.switchMute();
    }

    @Override
    public void setEQMode(int mode) {
        protocolClient.setEqMode(mode);
    }

    @Override
    public void setEQParam(int[] bands) {
        protocolClient.setEqParam(new WeekRepeat(bands));
    }

    @Override
    public void setOnGlobalUIChangedListener(OnGlobalUIChangedListener listener) {
        // Resetting the cached values to -1 makes the next status reply differ from them, so the
        // new listener promptly receives the current volume, battery level, EQ and mode.
        eqMode = -1;
        batteryLevel = -1;
        volume = -1;
        mode = -1;

        globalUIListener = listener;
    }

    @Override
    public void setOnHotplugChangedListener(OnHotplugChangedListener listener) {
        // Resetting the hotplug states to -1 makes the next status reply report card, USB host and
        // line-in to the new listener.
        uhostState = -1;
        cardState = -1;
        lineinState = -1;

        hotplugListener = listener;
    }

    @Override
    public void setOnMessageListener(OnMessageListener listener) {
        messageListener = listener;
    }

    @Override
    public void setForeground(boolean foreground) {
        this.foreground = foreground;
        // Returning to the foreground restarts polling after 100 ms. Going to the background
        // cancels nothing that is already scheduled, but pollTask skips its work while foreground
        // is false.
        if (this.foreground) {
            schedulePoll(100);
        }
    }

    @Override
    public void sendCustomCommand(int what, int arg1, int arg2, byte[] obj) {
        protocolClient.sendRaw(what, arg1, arg2, obj);
    }

    @Override
    public void setOnCustomCommandListener(OnCustomCommandListener listener) {
        customCommandListener = listener;
        // Re-registering the default listener has no side effect on dispatch, because the listener
        // reads customCommandListener at call time.
        protocolClient.setDefaultListener(defaultListener);
    }

    /**
     * Every event without a dedicated listener is forwarded to the custom command listener, which
     * is read at call time and may be null, and to each custom data listener as a whole frame.
     */
    private RawListener defaultListener = new RawListener() {

        @Override
        public void onRaw(int what, int arg1, int arg2, byte[] obj) {
            if (customCommandListener != null) {
                customCommandListener.onReady(what, arg1, arg2, obj);
            }
            for (OnCustomDataListener listener : customDataListeners) {
                listener.onReceive(PacketBuilder.buildPacket(what, arg1, arg2, obj));
            }
        }
    };

    @Override
    public void sendCustomData(byte[] data) {
        protocolClient.sendFrame(data);
    }

    @Override
    public void setOnCustomDataListener(OnCustomDataListener listener) {
        // Replaces every earlier listener with this one; addOnCustomDataListener keeps the
        // existing ones instead.
        customDataListeners.clear();
        customDataListeners.add(listener);
    }

    @Override
    public void addOnCustomDataListener(OnCustomDataListener listener) {
        customDataListeners.add(listener);
    }

    @Override
    public boolean removeOnCustomDataListener(OnCustomDataListener listener) {
        // Returns false when the listener was not registered.
        return customDataListeners.remove(listener);
    }

    @Override
    public int getMaxVolume() {
        return lastStatus.maxVolume;
    }

    /**
     * One-shot: the listener is cleared after it fires, so each manager getter must set a new
     * listener to be told again.
     */
    private void notifyReady() {
        if (managerReadyListener != null) {
            managerReadyListener.onReady();
            managerReadyListener = null;
        }
    }

    @Override
    public void release() {
        // Stops polling by clearing foreground and cancelling the pending timeout, then releases
        // the controllers' state. A queued poll task may still run, but it does nothing while
        // foreground is false.
        protocolClient.requestInfo();
        foreground = false;
        handler.removeCallbacks(pollTimeout);
        releaseMusicState();
    }

    /**
     * Called on release and on each mode change. The music controller is closed but kept, so its
     * pending playlist requests are dropped. The alarm controller is discarded, so the next
     * getAlarmManager builds a new one and reloads the alarms.
     */
    private void releaseMusicState() {
        if (musicManager != null) {
            musicManager.close();
        }
        if (alarmManager != null) {
            alarmManager = null;
        }
    }

    /**
     * Marks a poll as outstanding by clearing awaitingPoll, then registers the status listener
     * with the client. A reply resets the miss counter and schedules the next poll 400 ms later.
     * Without a reply, pollTimeout takes over after the 1000 ms armed by pollTask.
     */
    private synchronized void sendPoll() {
        awaitingPoll = false;
        protocolClient.setStatusListener(new StatusListener() {
            @Override
            public void onStatus(Status gs, Settings ms, Report rs, Extension as) {
                // Music state is updated before global state. So when one reply both marks the
                // song list ready and reports a new song, the song change is acted on only by the
                // next poll.
                updateMusicState(ms);
                updateRadioState(rs);
                updateAuxState(as);
                updateGlobalState(gs);
                missedPolls = 0;
                resumePolling();
            }
        });
    }

    private void updateAuxState(Extension as) {
        if (as == null) {
            return;
        }
        int state;
        // Kind 2 maps to state 1 and every other kind maps to 2; the listener hears only changes
        // of the mapped value.
        if (as.kind == 2) {
            state = 1;
        } else {
            state = 2;
        }
        if (auxState != state) {
            auxState = state;
            if (auxListener != null) {
                auxListener.onStateChanged(auxState);
            }
        }
    }

    private void updateRadioState(Report rs) {
        if (rs == null) {
            return;
        }
        if (radioBand != rs.band) {
            radioBand = rs.band;
            if (radioListener != null) {
                radioListener.onBandChanged(radioBand);
            }
        }

        if (radioChannel != rs.channel) {
            radioChannel = rs.channel;
            if (radioListener != null) {
                radioListener.onChannelChanged(radioChannel);
            }
        }

        // Type 1 maps to state 3; otherwise subtype 0 maps to 1 and any other subtype maps to 2.
        int state;
        if (rs.type == 1) {
            state = 3;
        } else if (rs.subtype == 0) {
            state = 1;
        } else {
            state = 2;
        }
        if (radioState != state) {
            radioState = state;
            if (radioListener != null) {
                radioListener.onStateChanged(radioState);
            }
        }

        // a scan ends when the device leaves the scanning state; the channel list is then reloaded
        if (rs.type == 1 && scanState == 1) {
            // scan() sets state 1. Seeing type 1 moves it to 2, and a later type 0 moves it to 3.
            // If the device never reports type 1 after scan(), the state stays at 1 and the list
            // is not reloaded.
            scanState = 2;
        } else if (rs.type == 0 && scanState == 2) {
            scanState = 3;
            if (radioManager != null) {
                radioManager.requestRadioList();
            }
        }
    }

    private void updateMusicState(Settings ms) {
        if (ms == null) {
            return;
        }
        // Duration, position and count are copied on every reply without change checks, because
        // the music controller only reads them on demand.
        songDuration = ms.duration;
        songPosition = ms.position;
        songCount = ms.count;
        int state;
        // Device state 2 maps to 1 and any other value maps to 2; only changes reach the listener.
        if (ms.state == 2) {
            state = 1;
        } else {
            state = 2;
        }
        if (musicState != state) {
            musicState = state;
            if (musicListener != null) {
                musicListener.onStateChanged(musicState);
            }
        }

        if (loopMode != ms.loopMode) {
            loopMode = ms.loopMode;
            if (musicListener != null) {
                musicListener.onLoopChanged(loopMode);
            }
        }

        // A song index of 0 is never treated as a song. A change is acted on only once the song list
        // is ready, so an early change is picked up again by a later poll.
        if (ms.songIndex != 0 && ms.songIndex != songIndex) {
            if (musicManager != null && musicManager.isSongListReady()) {

                Log.i(TAG, "song changed. from " + songIndex + " to " + ms.songIndex + ", lyric:" + ms.lyric);
                // The index and lyric flag are stored before the song is requested, so the song
                // callback can copy them into the entry it builds.
                songIndex = ms.songIndex;
                hasLyric = (ms.lyric != 0);
                musicManager.requestCurrentSong();
            }
        }
    }

    private void updateGlobalState(Status gs) {
        if (gs == null) {
            return;
        }
        // The whole status is kept for getMaxVolume before any comparison is made.
        lastStatus = gs;

        // Volume and mute are checked together, so a change in either one reports both; mute is
        // passed as true for any nonzero value.
        if (volume != gs.channel || muteState != gs.muteState) {
            volume = gs.channel;
            muteState = gs.muteState;
            if (globalUIListener != null) {
                globalUIListener.onVolumeChanged(volume, muteState != 0);
            }
        }

        if (batteryLevel != gs.batteryLevel
            || batteryCharging != gs.batteryState) {
            batteryLevel = gs.batteryLevel;
            batteryCharging = gs.batteryState;
            if (globalUIListener != null) {
                globalUIListener.onBatteryChanged(batteryLevel, batteryCharging == 1);
            }
        }

        if (eqMode != gs.eqMode) {
            eqMode = gs.eqMode;
            if (globalUIListener != null) {
                globalUIListener.onEQChanged(eqMode);
            }
        }

        // A mode change, or a pending hotplug check while in an active mode, reports the mode and
        // releases music and alarm state. The card and USB host checks come later in this method,
        // so a flag they set is acted on by the next poll, not this one.
        if (mode != gs.mode || (isActiveMode() && pendingModeCheck)) {
            pendingModeCheck = false;
            Log.i(TAG, "mode changed. from " + mode + " to " + gs.mode);
            mode = gs.mode;
            // Closing the music controller here cancels playlist requests that were made for the
            // old mode.
            releaseMusicState();
            if (globalUIListener!= null) {
                globalUIListener.onModeChanged(mode);
            }
        }

        // Each reply with a nonzero song-list flag marks the controller again; only the first mark
        // can fire readiness, because notifyMusicReady is one-shot.
        if (gs.songListReady != 0) {
            if (musicManager != null) {
                musicManager.markSongListReady();
            }
        }

        // The alarm state is cached only while a listener is set, so a listener added later is
        // told the current state on the next reply that differs.
        if (alarmState != gs.alarmState && alarmListener != null) {
            alarmState = gs.alarmState;
            alarmListener.onStateChanged(alarmState);
        }

        if (gs.cardState != cardState) {
            cardState = gs.cardState;
            // Only a value of exactly 1 arms the mode recheck, while the listener treats any
            // nonzero value as inserted.
            if (cardState == 1) {
                pendingModeCheck = true;
            }

            if (hotplugListener != null) {
                hotplugListener.onCardChanged(cardState != 0);
            }
        }

        if (gs.uhostState != uhostState) {
            uhostState = gs.uhostState;
            if (uhostState == 1) {
                pendingModeCheck = true;
            }

            if (hotplugListener != null) {
                hotplugListener.onUhostChanged(uhostState != 0);
            }
        }

        if (gs.lineinState != lineinState) {
            lineinState = gs.lineinState;

            if (hotplugListener != null) {
                hotplugListener.onLineinChanged(lineinState != 0);
            }
        }

        // Type 1 opens a dialog whose callbacks send a timeout value or select device 0 or 1. Type
        // 5 cancels the dialog, and any other nonzero type is shown as a toast with flagF. Nothing
        // here deduplicates messages, so the listener is called on every reply that carries a
        // nonzero type.
        if (gs.messageType != 0) {
            if (messageListener != null) {
                if (gs.messageType == 1) {
                    messageListener.onDialog(gs.flagE, gs.flagF, new CallbackListener() {

                        @Override
                        public void onReceive(int value) {
                            protocolClient.setTimeout(value);
                        }

                        @Override
                        public void onPositive() {
                            protocolClient.selectDevice(0);
                        }

                        @Override
                        public void onNegative() {
                            protocolClient.selectDevice(1);
                        }
                    });
                } else if (gs.messageType == 5) {
                    messageListener.onCancel();
                } else {
                    messageListener.onToast(gs.flagF);
                }
            }
        }

		// Outside active modes the flag keeps its last value instead of following the reply.
		if (isActiveMode()) {
			if (gs.contentChanged == 1) {
				contentChanged = true;
			} else {
				contentChanged = false;
			}
		}
    }

	/**
	 * A2DP, line-in, radio and alarm are the inactive modes. Any other mode number, including the
	 * -1 set by setOnGlobalUIChangedListener, counts as active.
	 */
	private boolean isActiveMode() {
		boolean result;

		switch (mode) {
		case FuncMode.A2DP:
		case FuncMode.LINEIN:
		case FuncMode.RADIO:
		case FuncMode.ALARM:
			result = false;
			break;
		default:
			result = true;
			break;
		}

		return result;
	}

    private Runnable pollTimeout = new Runnable() {

        @Override
        public synchronized void run() {
            // Fires 1000 ms after a poll is sent and acts only if no reply has set awaitingPoll in
            // the meantime. Miss counts 0 to 24 retry at once through resumePolling. At a count of
            // 25 the device is disconnected, and since nothing reschedules the poll, polling
            // stops.
            if (!awaitingPoll) {
                if (missedPolls < 25) {
                    Log.w(TAG, "poll no reponse");
                    resumePolling();
                } else {
                    Log.w(TAG, "poll quit");
                    device.disconnect(null);
                }
                // The counter is incremented after the check, so the 26th consecutive timeout is
                // the one that disconnects.
                missedPolls++;
            }
        }
    };

    private Runnable pollTask = new Runnable() {

        @Override
        public synchronized void run() {
            // Each run re-arms the timeout before sending, so only one timeout is pending per
            // poll. A run while a poll is outstanding, or while in the background, does nothing.
            if (awaitingPoll && foreground) {
                handler.removeCallbacks(pollTimeout);
                handler.postDelayed(pollTimeout, 1000);
                sendPoll();
            }
        }
    };

    private void schedulePoll(int delay) {
        // Removing first keeps at most one poll task queued, so repeated scheduling only moves its
        // run time.
        handler.removeCallbacks(pollTask);
        handler.postDelayed(pollTask, delay);
    }

    private void resumePolling() {
        // Marks the previous poll as finished, so the pollTask run 400 ms later sends a new one.
        awaitingPoll = true;
        schedulePoll(400);
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 258 runs notifyReady on the handler's thread. The getters post it when their
            // data is already loaded, so the ready callback still arrives asynchronously.
            switch (msg.what) {
            case 258:
                notifyReady();
                break;
            }
        }
    };

    /**
     * Indexed by the device's type code; mimeTypeAt returns an empty string for codes outside the
     * table.
     */
    private static String[] MIME_TYPES = { "MP3", "WMA", "WAV", "FLAC",
        "APE", "MP3", "MP3" };

    /**
     * Indexed by the device's charset code; charsetAt falls back to UTF-8 for codes outside the
     * table.
     */
    private static String[] CHARSETS = { "GBK", "UTF-16LE", "UTF-16BE",
    "UTF-8" };

    private static String charsetAt(int index) {
        if (index >= 0 && index < CHARSETS.length) {
            return CHARSETS[index];
        }
        return "UTF-8";
    }

    private static String mimeTypeAt(int index) {
        if (index >= 0 && index < MIME_TYPES.length) {
            return MIME_TYPES[index];
        }
        return "";
    }

    private static String decodeString(byte[] data) {
        return decodeString(data, "UTF-8");
    }

    /**
     * Decodes only the bytes before the first terminator. For UTF-16 only pairs at even offsets
     * are checked, so an odd trailing byte is dropped. For example, the bytes 41 00 00 00 in
     * UTF-16LE stop at offset 2, and only two bytes are decoded. An unsupported charset name
     * yields null.
     */
    private static String decodeString(byte[] data, String charset) {
        // stop at the first terminating zero (two zero bytes for UTF-16)
        int i = 0;
        int length = data.length;
        if (charset.startsWith("UTF-16")) {
            while (i + 1 < length) {
                if (data[i] == 0 && data[i + 1] == 0) {
                    break;
                }
                i += 2;
            }
        } else {
            while (i < length) {
                if (data[i] == 0) {
                    break;
                }
                i++;
            }
        }

        try {
            return new String(data, 0, i, charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    private FolderEntry toFolderEntry(Item input) {
        FolderEntry output = new FolderEntry();
        // The device's type code becomes the entry value; requestFolders then moves it into
        // modeCommand and renumbers the value.
        output.value = input.type;
        output.name = decodeString(input.name, charsetAt(input.charset));
        return output;
    }

    @Override
    public List<FolderEntry> getMusicFolderList() {
        return folderList;
    }

    @Override
    public boolean isFeatureSupport(int bit) {
        // The bit should be 0 to 63; for example, bit 3 tests mask 8. Java takes a long shift
        // count modulo 64, so bit 64 would test bit 0.
        return (featureFlags & (1L << bit)) != 0;
    }

    @Override
    public boolean isContentChanged() {
        return contentChanged;
    }

    /**
     * Loads ring folders, rings and alarms from the device when created, and keeps them in lists
     * that the getters return directly. alarmsReady is true until the first alarm list arrives.
     * That first arrival fires the manager-ready listener, and isAlarmReady returns true from then
     * on.
     */
    private class AlarmController implements IAlarmManager {
        private ArrayList<AlarmEntry> alarms = new ArrayList<AlarmEntry>();
        private ArrayList<RingEntry> rings = new ArrayList<RingEntry>();
        private ArrayList<FolderEntry> ringFolders = new ArrayList<FolderEntry>();
        private boolean alarmsReady = true;

        public AlarmController() {
            requestRingFolders();
            requestRings();
            requestAlarms();
        }

        public boolean isAlarmReady() {
            return !alarmsReady;
        }

        @Override
        public List<FolderEntry> getRingFolderList() {
            return ringFolders;
        }

        private void requestRingFolders() {
            protocolClient.queryRingFolders(new ItemListener() {

                @Override
                public void onItems(List<Item> items) {
                    // A null reply keeps the previous ring folders; nothing here signals readiness
                    // for them.
                    if (items != null) {
                        ringFolders.clear();
                        for (Item item : items) {
                            FolderEntry re = toFolderEntry(item);
                            ringFolders.add(re);
                        }
                    }
                }

            });
        }

        private void requestAlarms() {
            protocolClient.setAlarmListener(new AlarmListener() {

                @Override
                public void onAlarms(List<Alarm> infos) {
                    // The list is cleared before the null check, so a null reply leaves no alarms
                    // and does not count as the first arrival.
                    alarms.clear();
                    if (infos == null) {
                        return;
                    }
                    for (Alarm info : infos) {
                        alarms.add(AlarmController.this.toAlarmEntry(info));
                    }
                    if (alarmsReady) {
                        notifyReady();
                        alarmsReady = false;
                    }
                }
            });
        }

        private void requestRings() {
            protocolClient.setRingListener(new RecordListener() {
                @Override
                public void onRecords(List<RecordEntry> infos) {
                    rings.clear();
                    if (infos == null) {
                        return;
                    }
                    // Ring ids are counted per source starting at 1, and sources outside 0 to 7
                    // are skipped. For example, sources 0, 2, 0 get ids 1, 1, 2.
                    int[] typeIndexs = new int[8];
                    for (RecordEntry info : infos) {
                        RingEntry re = toRingEntry(info);
                        if (re.source < 0 || re.source >= typeIndexs.length) {
                            continue;
                        }
                        typeIndexs[re.source]++;
                        re.id = typeIndexs[re.source];
                        rings.add(re);
                    }
                }
            });
        }

        private RingEntry toRingEntry(RecordEntry info) {
            RingEntry re = new RingEntry();
            re.source = info.source;
            re.name = decodeString(info.name, charsetAt(info.charset));
            return re;
        }

        private AlarmEntry toAlarmEntry(Alarm info) {
            AlarmEntry output = new AlarmEntry();
            output.title = decodeString(info.label);
            output.index = info.id;
            output.state = (info.state != 0);
            output.hour = info.duration;
            output.minute = info.minute;
            // Bit i of the repeat mask maps to repeat[i]. For example, 0x05 sets repeat[0] and repeat[2].
            for (int i = 0; i < output.repeat.length; i++) {
                output.repeat[i] = ((info.repeat & (1 << i)) != 0);
            }
            output.ringId = info.ringId;
            output.ringType = info.ringType;
            return output;
        }

        private Alarm toAlarmInfo(AlarmEntry input) {
            Alarm output = new Alarm();
            // getBytes uses the platform default charset, which on Android is UTF-8, matching how
            // toAlarmEntry decodes labels. The numeric fields are cast to byte, which keeps only
            // their low eight bits.
            output.label = input.title.getBytes();
            output.id = (byte) input.index;
            output.state = (byte) (input.state ? 1 : 0);
            output.duration = (byte) input.hour;
            output.minute = (byte) input.minute;
            output.repeat = 0;
            // This is the inverse of the bitmask in toAlarmEntry; repeat is zeroed first so only
            // set days end up in the mask.
            for (int i = 0; i < input.repeat.length; i++) {
                if (input.repeat[i]) {
                    output.repeat |= 1 << i;
                }
            }
            output.ringType = (byte) input.ringType;
            output.ringId = input.ringId;
            return output;
        }

        @Override
        public void remove(AlarmEntry itemToRemove) {
            // The device is told by index, while the local list drops the entry through an equals
            // lookup.
            protocolClient.deleteAlarm(itemToRemove.index);
            alarms.remove(itemToRemove);
        }

        @Override
        public void removeAll() {
            // Passes -1 as the index to the device and clears the local list to match.
            protocolClient.deleteAlarm(-1);
            alarms.clear();
        }

        @Override
        public void set(AlarmEntry itemToSet) {
            // Sends the alarm with its index and on/off state, then adds it locally only if no
            // equal entry is already listed, so setting an edited entry again does not duplicate
            // it.
            protocolClient.setAlarm(itemToSet.index, itemToSet.state, toAlarmInfo(itemToSet));
            if (!alarms.contains(itemToSet)) {
                alarms.add(itemToSet);
            }
        }

        @Override
        public List<AlarmEntry> getList() {
            return alarms;
        }

        @Override
        public List<RingEntry> getRingList() {
            return rings;
        }

        @Override
        public void setOnAlarmUIChangedListener(
            OnAlarmUIChangedListener listener) {
            // The listener is held in the outer manager's field, so updateGlobalState can still
            // reach it after this controller is discarded.
            alarmListener = listener;
        }

        @Override
        public void snooze() {
            protocolClient.snoozeAlarm();
        }

        @Override
        public void off() {
            protocolClient.stopAlarm();
        }
    }

    // alarm
    private int alarmState;
    /**
     * Read by updateGlobalState and set through the alarm controller.
     */
    private OnAlarmUIChangedListener alarmListener = null;

    @Override
    public IAlarmManager getAlarmManager(
        OnManagerReadyListener listener) {
        // Always replaces the ready listener. A new controller reports readiness when its first
        // alarm list arrives. An already loaded controller posts message 258, after removing any
        // earlier copy, so the listener fires once on the handler.
        managerReadyListener = listener;
        if (alarmManager == null) {
            alarmManager = new AlarmController();
        }

        if (alarmManager.isAlarmReady()) {
            handler.removeMessages(258);
            handler.sendEmptyMessage(258);
        }

        return alarmManager;
    }

    /**
     * Keeps the channel list loaded from the device, which is requested on creation and again when
     * a scan finishes. radioReady is true until the first list arrives, which fires the
     * manager-ready listener; isRadioReady returns true after that. A scan listener, if set,
     * receives the next list and is then cleared.
     */
    private class RadioController implements IRadioManager {
        private ArrayList<RadioEntry> radioList = new ArrayList<RadioEntry>();
        private OnScanCompletionListener scanListener = null;
        private boolean radioReady = true;

        public RadioController() {
            requestRadioList();
        }

        public boolean isRadioReady() {
            return !radioReady;
        }

        @Override
        public void select(int channel) {
            protocolClient.selectChannel(channel);
        }

        /**
         * Public so that updateRadioState can reload the list after a scan; each call registers a
         * new list listener with the client.
         */
        public void requestRadioList() {
            protocolClient.setRadioListListener(new DwordListener() {

                @Override
                public void onDwords(List<DwordValue> infos) {
                    // The list is rebuilt from each reply, with one entry per channel value in
                    // reply order.
                    radioList.clear();
                    for (DwordValue info : infos) {
                        RadioEntry re = new RadioEntry();
                        re.channel = info.value;
                        radioList.add(re);
                    }

                    if (radioReady) {
                        notifyReady();
                        radioReady = false;
                    }

                    if (scanListener != null) {
                        scanListener.onCompletion(radioList);
                        scanListener = null;
                    }
                }
            });
        }

        @Override
        public void switchMute() {
            protocolClient.switchRadioMute();
        }

        @Override
        public void scan(OnScanCompletionListener listener) {
            // Setting scanState to 1 lets updateRadioState follow the scan to its end; the
            // listener fires only when the reloaded list arrives.
            scanState = 1;
            scanListener = listener;
            protocolClient.scanRadio();
        }

        @Override
        public void cancelScan() {
            protocolClient.cancelRadioScan();
        }

        @Override
        public int getCurrentChannel() {
            return radioChannel;
        }

        @Override
        public List<RadioEntry> getList() {
            return radioList;
        }

        @Override
        public void setOnRadioUIChangedListener(OnRadioUIChangedListener listener) {
            radioChannel = 0;
            // Band and state are reset to -1 so that the next status reply reports them to the new
            // listener.
            radioState = -1;
            radioBand = -1;

            radioListener = listener;
        }

        @Override
        public void setBand(int band) {
            // The local list and channel are cleared at once; the list stays empty until a later
            // requestRadioList reply.
            protocolClient.setBand(band);
            radioList.clear();
            radioChannel = 0;
        }
    }

    // aux and radio
    private int auxState;
    /**
     * These fields live in the outer manager, so the status handlers can update them whether or
     * not a controller exists.
     */
    private OnAuxUIChangedListener auxListener = null;
    private OnRadioUIChangedListener radioListener = null;
    private int radioBand;
    private int radioChannel;
    private int radioState;
    private int scanState;

    private class AuxController implements IAuxManager {

        @Override
        public void setOnAuxUIChangedListener(OnAuxUIChangedListener listener) {
            // Resetting the state to -1 makes the next aux report differ, so the new listener
            // hears the current state.
            auxState = -1;

            auxListener = listener;
        }

        @Override
        public void mute() {
            protocolClient.muteAux();
        }
    }

    @Override
    public IRadioManager getRadioManager(OnManagerReadyListener listener) {
        // Always replaces the ready listener. A loaded controller posts message 258 at once; a new
        // one waits for its first channel list.
        managerReadyListener = listener;
        if (radioManager == null) {
            radioManager = new RadioController();
        }

        if (radioManager.isRadioReady()) {
            handler.removeMessages(258);
            handler.sendEmptyMessage(258);
        }

        return radioManager;
    }

    @Override
    public IAuxManager getAuxManager(OnManagerReadyListener listener) {
        managerReadyListener = listener;
        // Every call creates a new aux controller, which needs no data, so message 258 is posted
        // straight away.
        auxManager = new AuxController();
        handler.removeMessages(258);
        handler.sendEmptyMessage(258);
        return auxManager;
    }

    /**
     * Tracks playlist requests and the current song. Playlist pages are queued by key and fetched
     * one at a time, with a timeout and retries, and close stops that queue. The manager-ready
     * listener fires the first time the current song loads, or when the song list is marked ready
     * with no songs.
     */
    private class MusicController implements IMusicManager {
        private MusicEntry currentSong = null;
        private OnLyricEntryReadyListener lyricListener = null;
        private OnMusicEntryChangedListener songChangedListener = null;
        /**
         * Pending page requests keyed by start and length. SparseArray keeps its keys sorted, so
         * requestNextPList picks the smallest key, not the oldest request.
         */
        private SparseArray<OnPListEntryReadyListener> plistListeners = new SparseArray<OnPListEntryReadyListener>();
        private boolean firstReady = true;
        private boolean songListReady = false;
        /**
         * False while a page request is waiting for its reply; plistTimeout acts only then.
         */
        private boolean plistIdle = true;
        private int plistKey;
        private int plistRetries = 0;
        private boolean closed = false;

        public synchronized void close() {
            // After close, requestPList returns at once, so a reply still in flight cannot start
            // another request.
            closed = true;
            handler.removeCallbacks(plistTimeout);
            plistListeners.clear();
        }

        private Runnable plistTimeout = new Runnable() {

            @Override
            public synchronized void run() {
                // Fires 5000 ms after a page request. The first two timeouts resend the same key;
                // the third logs and gives up without resending. A reply resets the retry count.
                if (!plistIdle) {
                    if (plistRetries < 2) {
                        Log.w(TAG, "plist no reponse:" + plistKey);
                        requestPList(plistKey);
                    } else {
                        Log.w(TAG, "plist quit");
                    }
                    plistRetries++;
                }
            }
        };

        private PListEntry toPListEntry(ExtendedRecord info) {
            // Each text field is decoded with its own charset code and stays unset when the device
            // sent none.
            PListEntry output = new PListEntry();
            output.index = info.id;
            output.mimeType = mimeTypeAt(info.type);
            if (info.name != null) {
                output.name = decodeString(info.name, charsetAt(info.nameCharset));
            }

            if (info.title != null) {
                output.title = decodeString(info.title, charsetAt(info.titleCharset));
            }

            if (info.artist != null) {
                output.artist = decodeString(info.artist, charsetAt(info.artistCharset));
            }

            if (info.album != null) {
                output.album = decodeString(info.album, charsetAt(info.albumCharset));
            }

            if (info.genre != null) {
                output.genre = decodeString(info.genre, charsetAt(info.genreCharset));
            }
            return output;
        }

        public boolean isSongListReady() {
            return songListReady;
        }

        @Override
        public int getPListSize() {
            // Returns the song count from the latest status reply.
            return songCount;
        }

        private void requestNextPList() {
            if (plistListeners.size() > 0) {
                requestPList(plistListeners.keyAt(0));
            }
        }

        @Override
        public void setPList(short[] indexs) {
            // Each index is written as two bytes, low byte first. For example, 0x0102 becomes
            // 0x02, 0x01.
            byte[] data = new byte[indexs.length * 2];
            int pos = 0;
            for (short index : indexs) {
                data[pos++] = (byte) (index & 0xff);
                data[pos++] = (byte) ((index >> 8) & 0xff);
            }

            protocolClient.setPList(data);
        }

        @Override
        public void getPList(int start, int length, OnPListEntryReadyListener listener) {
            boolean idle = (plistListeners.size() == 0);

            // The start goes in the low 16 bits and the length in the high 16 bits, so both must
            // fit in 16 bits for requestPList to split them back. For example, start 10 and length
            // 20 give key 0x0014000A. Only a call that finds the queue empty sends a request;
            // later calls wait for requestNextPList.
            int key = start | (length << 16);
            plistListeners.append(key, listener);
            if (idle) {
                requestPList(key);
            }
        }

        /**
         * Records the key being fetched and arms the timeout before querying, so both the reply
         * and the timeout know which page is outstanding.
         */
        private synchronized void requestPList(int key) {
            if (closed) {
                return;
            }

            plistIdle = false;
            plistKey = key;
            handler.removeCallbacks(plistTimeout);
            handler.postDelayed(plistTimeout, 5000);

            protocolClient.queryPList(key & 0xffff, (key >> 16) & 0xffff, new ExtendedListener() {

                @Override
                public void onExtended(List<ExtendedRecord> infos) {
                    // A null reply is ignored and leaves the request outstanding, so the timeout
                    // retries it.
                    if (infos != null) {
                        plistIdle = true;
                        plistRetries = 0;
                        // The reply is matched to the entry that was requested.
                        OnPListEntryReadyListener listener = plistListeners.get(plistKey);
                        if (listener != null) {
                            ArrayList<PListEntry> list = new ArrayList<PListEntry>();
                            for (ExtendedRecord info : infos) {
                                list.add(toPListEntry(info));
                            }
                            listener.onReady(list);
                        }
                        // The key is removed even when no listener is registered for it, and the
                        // next queued page is then requested.
                        plistListeners.remove(plistKey);
                        requestNextPList();
                    }
                }
            });
        }

        /**
         * With no songs, no song change will follow, so readiness is signalled here; otherwise it
         * waits for the first current-song reply.
         */
        public void markSongListReady() {
            songListReady = true;
            if (songCount == 0) {
                notifyMusicReady();
            }
        }

        public void requestCurrentSong() {
            // Each call registers a new song listener. The reply's entry receives the lyric flag
            // and index stored by updateMusicState and is passed to the song-changed listener; the
            // first such reply fires readiness.
            protocolClient.setSongListener(new InfoListener() {

                @Override
                public void onInfo(DeviceInfo info) {
                    currentSong = toMusicEntry(info);
                    currentSong.lyric = hasLyric;
                    currentSong.index = songIndex;
                    if (songChangedListener != null) {
                        songChangedListener.onChanged(currentSong);
                    }
                    notifyMusicReady();
                }

            });
        }

        private void notifyMusicReady() {
            if (firstReady) {
                Log.v(TAG, "music notifyReady, songNum:" + songCount);
                firstReady = false;
                notifyReady();
            }
        }

        private MusicEntry toMusicEntry(DeviceInfo info) {
            MusicEntry output = new MusicEntry();
            output.mimeType = mimeTypeAt(info.type);
            output.name = decodeString(info.name, charsetAt(info.nameCharset));
            output.title = decodeString(info.title, charsetAt(info.titleCharset));
            output.artist = decodeString(info.artist, charsetAt(info.artistCharset));
            output.album = decodeString(info.album, charsetAt(info.albumCharset));
            output.genre = decodeString(info.genre, charsetAt(info.genreCharset));
            return output;
        }

        public void requestLyric() {
            protocolClient.setLyricListener(new DataListener() {

                @Override
                public void onData(int index, byte[] data) {
                    // Lyric data for any other song index is ignored, and the listener is cleared
                    // after one delivery.
                    if (lyricListener != null && index == songIndex) {
                        lyricListener.onReady(data);
                        lyricListener = null;
                    }
                }

            });
        }

        @Override
        public void select(int id) {
            protocolClient.playIndex(id);
        }

        @Override
        public void next() {
            protocolClient.next();
        }

        @Override
        public void previous() {
            protocolClient.previous();
        }

        @Override
        public void play() {
            protocolClient.play();
        }

        @Override
        public void pause() {
            protocolClient.pause();
        }

        @Override
        public int getCurrentPosition() {
            return songPosition;
        }

        @Override
        public int getDuration() {
            return songDuration;
        }

        @Override
        public void setLoopMode(int mode) {
            protocolClient.setRepeatMode(mode);
        }

        @Override
        public void getLyric(OnLyricEntryReadyListener listener) {
            // The listener is set before the request because the data callback reads it.
            lyricListener = listener;
            requestLyric();
        }

        @Override
        public void setOnMusicEntryChangedListener(
            OnMusicEntryChangedListener listener) {
            songChangedListener = listener;
        }

        @Override
        public void getRemoteMusicFoldersStatus(final OnRemoteMusicFoldersStatusListener listener) {
            // Replies are passed straight to the listener without conversion.
            protocolClient.queryFolderStatus(new PacketTypes.FolderStatusCallback() {

                @Override
                public void onFolderStatus(PacketTypes.FolderStatusInfo info) {
                    listener.onReady(info);
                }
            });
        }

        @Override
        public void getRemoteMusicFolders(int type, int flags, final OnRemoteMusicFoldersReadyListener listener) {
            // The folder type and flags are passed through unchanged, and the reply goes straight
            // to the listener.
            protocolClient.queryFolders(type, flags, new PacketTypes.FoldersCallback() {

                @Override
                public void onFolders(List<PacketTypes.RemoteFolderInfo> folders) {
                    listener.onReady(folders);
                }
            });
        }

        @Override
        public void setOnMusicUIChangedListener(OnMusicUIChangedListener listener) {
            // eqMode is reset too, so the next status reply also reports the EQ through the global
            // listener.
            eqMode = -1;
            loopMode = -1;
            musicState = -1;
            musicListener = listener;
        }
    }

    // music
    private int songDuration;
    /**
     * Written by updateMusicState on each reply and read by the music controller's getters.
     */
    private int songPosition;
    private int songCount;
    private boolean hasLyric = false;
    /**
     * The device's index of the current song. getMusicManager resets it to 0, so the first nonzero
     * index counts as a change.
     */
    private int songIndex;
    private int musicState;
    private int loopMode;
    private OnMusicUIChangedListener musicListener = null;

    @Override
    public IMusicManager getMusicManager(OnManagerReadyListener listener) {
        // Each call builds a new controller and resets songIndex. The next status reply with a
        // nonzero song index and a ready song list then loads the current song and, through that,
        // fires the ready listener.
        managerReadyListener = listener;
        musicManager = new MusicController();
        songIndex = 0;
        return musicManager;
    }
}
