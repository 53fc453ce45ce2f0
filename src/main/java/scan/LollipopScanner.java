/*
 * Starts and stops a Bluetooth LE scan through the platform's BluetoothLeScanner. Each result goes
 * to the ScanCallback given at construction, with the scan record as raw bytes. When there is no
 * adapter, or it is disabled or gives no scanner, start reports BLUETOOTH_OFF to the callback
 * instead of scanning.
 */
package scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.util.Log;

public class LollipopScanner extends ScanDriver {
    private static final String TAG = LollipopScanner.class.getName();

    private ScanCallback callback = null;
    private BluetoothLeScanner leScanner = null;

    /**
     * Passes every scan result straight to the callback, as LegacyLeScanner does.
     */
    private android.bluetooth.le.ScanCallback leScanCallback = new android.bluetooth.le.ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A result may have no scan record; the callback then gets null for the bytes.
            byte[] scanRecord = (result.getScanRecord() != null) ? result.getScanRecord().getBytes() : null;
            callback.onDeviceFound(result.getDevice(), result.getRssi(), scanRecord);
        }
    };

    public LollipopScanner(ScanCallback cb) {
        callback = cb;
    }

    @Override
    public void start() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off there is no LE scanner to start.
        leScanner = (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) ? bluetoothAdapter.getBluetoothLeScanner() : null;
        if (leScanner != null) {
            leScanner.startScan(leScanCallback);
            // Set only after a real start; the BLUETOOTH_OFF branch leaves scanning unchanged.
            scanning = true;
            Log.i(TAG, "startScan()");
        } else {
            callback.onError(BluetoothState.BLUETOOTH_OFF);
        }
    }

    @Override
    public void stop() {
        scanning = false;
        // Null when start never ran or found no scanner, so stop then only clears scanning.
        if (leScanner != null) {
            leScanner.stopScan(leScanCallback);
        }
    }
}
