/*
 * Aux input: a listener for aux UI changes and a mute command.
 */
package com.actions.ibluz.manager;

public interface IAuxManager {
	public abstract void setOnAuxUIChangedListener(
			BluzManagerData.OnAuxUIChangedListener listener);

	public abstract void mute();
}
