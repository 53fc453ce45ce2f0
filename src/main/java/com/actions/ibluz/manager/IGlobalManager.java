/*
 * Declares the global controls a manager offers, outside any one playback mode: volume, mute, mode
 * and EQ settings, system time, custom commands and raw custom data, transfer mode, foreground
 * state, music folders and feature and content-change queries. It also registers listeners for UI
 * changes, hotplug events, messages, custom commands and custom data. Custom-data listeners have
 * add and remove methods besides the deprecated setter, while each other listener kind has one
 * setter.
 */
package com.actions.ibluz.manager;

import java.util.Calendar;
import java.util.List;

/**
 * 包含全局功能的接口
 */

public interface IGlobalManager {

    void setVolume(int vol);

    void setSystemTime();

    void setSystemTime(Calendar calendar);

    void switchMute();

    void setMode(int mode);

    void setEQMode(int mode);

    void setEQParam(int[] params);

    void setOnGlobalUIChangedListener(BluzManagerData.OnGlobalUIChangedListener onGlobalUIChangedListener);

    void setOnHotplugChangedListener(BluzManagerData.OnHotplugChangedListener onHotplugChangedListener);

    void setOnMessageListener(BluzManagerData.OnMessageListener onMessageListener);
	
    void setForeground(boolean fg);
    
    int getMaxVolume();

    void sendCustomCommand(int cmd, int rightNow, int toTail, byte[] params);

    void sendCustomData(byte[] data);

    void setOnCustomCommandListener(BluzManagerData.OnCustomCommandListener onCustomCommandListener);

    @Deprecated
        // use addOnCustomDataListener instead
    void setOnCustomDataListener(BluzManagerData.OnCustomDataListener onCustomDataListener);

    void addOnCustomDataListener(BluzManagerData.OnCustomDataListener onCustomDataListener);

    boolean removeOnCustomDataListener(BluzManagerData.OnCustomDataListener onCustomDataListener);

    void setTransferMode(int mode);

    List<BluzManagerData.FolderEntry> getMusicFolderList();

    boolean isFeatureSupport(int feature);

    boolean isContentChanged();

    void release();

}
