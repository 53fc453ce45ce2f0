package scan;

import android.bluetooth.BluetoothDevice;

/**
 * Receives each discovered device with its signal strength and raw advertisement record, or a scan
 * error state.
 */
public interface ScanCallback {
    void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);

    void onError(BluetoothState state);
}
