/*
 * Alarm operations on the device: alarm entries are listed, set, removed singly or all at once,
 * ring and ring-folder lists are read, snooze and off are commands, and a listener hears alarm UI
 * changes.
 */
package com.actions.ibluz.manager;

import java.util.List;

public interface IAlarmManager {
	public abstract List<BluzManagerData.AlarmEntry> getList();

	public abstract void set(BluzManagerData.AlarmEntry entry);

	public abstract void remove(BluzManagerData.AlarmEntry entry);

	public abstract void removeAll();

	public abstract List<BluzManagerData.RingEntry> getRingList();

	public abstract List<BluzManagerData.FolderEntry> getRingFolderList();

	public abstract void setOnAlarmUIChangedListener(
			BluzManagerData.OnAlarmUIChangedListener listener);

	public abstract void snooze();

	public abstract void off();
}
