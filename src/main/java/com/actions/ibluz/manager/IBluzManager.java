/*
 * Hands out the music, alarm, radio and aux managers; each getter takes a listener that is told
 * when that manager is ready.
 */
package com.actions.ibluz.manager;

public interface IBluzManager {
	public abstract IMusicManager getMusicManager(BluzManagerData.OnManagerReadyListener listener);

	public abstract IAlarmManager getAlarmManager(BluzManagerData.OnManagerReadyListener listener);

	public abstract IRadioManager getRadioManager(BluzManagerData.OnManagerReadyListener listener);

	public abstract IAuxManager getAuxManager(BluzManagerData.OnManagerReadyListener listener);
}
