package com.actions.ibluz.factory;

import android.bluetooth.BluetoothDevice;

/**
 * A connected device as the caller hands it to BluzManager.
 */
public interface IBluzDevice {
	/**
	 * The manager calls this once, while it is being built, and keeps the returned stream for the
	 * client.
	 */
	public abstract IBluzIO getIO();

	/**
	 * The manager calls this with null after 26 unanswered polls in a row.
	 */
	public abstract void disconnect(BluetoothDevice device);
}
