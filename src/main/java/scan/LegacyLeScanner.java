/*
 * Scans for Bluetooth LE devices through the older BluetoothAdapter.startLeScan API and passes
 * each result to a ScanCallback. If no adapter is available, start reports BLUETOOTH_OFF through
 * the callback instead of scanning.
 */
package scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

public class LegacyLeScanner extends ScanDriver {
    private static final String TAG = LegacyLeScanner.class.getName();

    public BluetoothAdapter bluetoothAdapter = null;
    private ScanCallback callback = null;

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Passes on every result unfiltered, with its raw advertisement record.
            callback.onDeviceFound(device, rssi, scanRecord);
        }
    };

    public LegacyLeScanner(Context context, ScanCallback cb) {
        callback = cb;
        // Get BluetoothAdapter
        BluetoothManager bluetoothMgr = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on devices without Bluetooth, and start then takes its error
        // branch.
        bluetoothAdapter = bluetoothMgr.getAdapter();
    }

    @Override
    public void start() {
        if (bluetoothAdapter != null) {
            // scanning records whether the adapter accepted the scan request.
            scanning = bluetoothAdapter.startLeScan(leScanCallback);
            Log.i(TAG, "mBluetooth.startLeScan() " + scanning);
        } else {
            callback.onError(BluetoothState.BLUETOOTH_OFF);
        }
    }

    @Override
    public void stop() {
        // Cleared first, so the flag reads false even when there is no adapter to stop.
        scanning = false;
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }
}
