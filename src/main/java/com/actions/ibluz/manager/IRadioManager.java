/*
 * Declares the radio controls a manager exposes: reading the channel list and the current channel,
 * selecting a channel, starting a scan whose results arrive later through
 * OnScanCompletionListener, cancelling that scan, muting, choosing a band and registering for
 * radio UI changes.
 */
package com.actions.ibluz.manager;

import java.util.List;

public interface IRadioManager {
	public abstract List<BluzManagerData.RadioEntry> getList();

	public abstract void select(int channel);

	public abstract void scan(
			BluzManagerData.OnScanCompletionListener listener);

	public abstract void cancelScan();

	public abstract void setOnRadioUIChangedListener(
			BluzManagerData.OnRadioUIChangedListener listener);
	
	public abstract void switchMute();
	
	public abstract void setBand(int band);
	
	public abstract int getCurrentChannel();
}
