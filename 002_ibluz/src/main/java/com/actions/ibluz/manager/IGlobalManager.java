package com.actions.ibluz.manager;

import java.util.List;

public interface IGlobalManager {
	public abstract List<BluzManagerData.FolderEntry> getMusicFolderList();

	/**
	 * mode takes a FuncMode value.
	 */
	public abstract void setMode(int mode);

	public abstract void setVolume(int volume);

	public abstract void switchMute();

	public abstract void setEQMode(int mode);

	/**
	 * Gives per-band values for the USER EQ mode.
	 */
	public abstract void setEQParam(int[] value);

	public abstract void setOnGlobalUIChangedListener(
			BluzManagerData.OnGlobalUIChangedListener listener);

	public abstract void setOnHotplugChangedListener(
			BluzManagerData.OnHotplugChangedListener l);

	/**
	 * type takes a CommandType value; replies arrive through the OnCustomCommandListener.
	 */
	public abstract void sendCustomCommand(int type, int subtype, int argument,
			byte[] data);

	public abstract void setOnCustomCommandListener(
			BluzManagerData.OnCustomCommandListener l);

	/**
	 * feature takes a FeatureFlag value.
	 */
	public abstract boolean isFeatureSupport(int feature);

	public abstract void setOnMessageListener(BluzManagerData.OnMessageListener l);

	public abstract boolean isContentChanged();
	
	public abstract void setForeground(boolean foreground);
	
	public abstract void setSystemTime();
	
	/**
	 * mode takes a TransferMode value, NORMAL or SECURITY.
	 */
	public abstract void setTransferMode(int mode);

	public abstract void release();
}
