/*
 * Checks, under Robolectric's shadow Bluetooth adapter, that ScanController and LegacyLeScanner
 * pass each scan result to a ScanCallback as address and RSSI plus the raw record, and unregister
 * their platform callback on stop. It also checks that they report BLUETOOTH_OFF when the adapter
 * is off or unsupported. The shared callback appends to events, so each test asserts on exactly
 * what arrived and in what order.
 */
package scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class ScanControllerTest {
    /**
     * The tests compare these bytes with what onDeviceFound receives, so the record must pass
     * through unchanged.
     */
    private static final byte[] RECORD = { 2, 1, 6 };
    /**
     * Holds each callback in order: a found device as "address/rssi", and an error as its
     * BluetoothState value.
     */
    private final List<Object> events = new ArrayList<>();
    private byte[] lastRecord;
    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
            events.add(device.getAddress() + "/" + rssi);
            lastRecord = scanRecord;
        }

        @Override
        public void onError(BluetoothState state) {
            events.add(state);
        }
    };
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");

    @Test
    public void controllerReportsResultsUntilStop() {
        shadowOf(adapter).setEnabled(true);
        ScanController controller = new ScanController(RuntimeEnvironment.getApplication(), callback);
        controller.start();
        // Takes the one LE callback the controller registered with the shadow scanner, so the test
        // can feed it a result as the platform would.
        android.bluetooth.le.ScanCallback le = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        le.onScanResult(1, new ScanResult(device, ScanRecord.parseFromBytes(RECORD), -60, 0));
        assertEquals(List.of("00:11:22:33:44:55/-60"), events);
        assertArrayEquals(RECORD, lastRecord);

        controller.stop();
        // After stop the controller must have unregistered its callback from the scanner.
        assertEquals(0, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void controllerWithBluetoothOffOrMissingReportsOff() {
        shadowOf(adapter).setEnabled(false);
        new ScanController(RuntimeEnvironment.getApplication(), callback).start();
        // The second controller starts only after Bluetooth is marked unsupported, so an adapter
        // that is off and one that is missing must each yield one BLUETOOTH_OFF.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        new ScanController(RuntimeEnvironment.getApplication(), callback).start();
        assertEquals(List.of(BluetoothState.BLUETOOTH_OFF, BluetoothState.BLUETOOTH_OFF), events);
    }

    @Test
    public void legacyScannerReportsEachAdvertisementUntilStop() {
        LegacyLeScanner scanner = new LegacyLeScanner(RuntimeEnvironment.getApplication(), callback);
        scanner.start();
        BluetoothAdapter.LeScanCallback le = shadowOf(adapter).getSingleLeScanCallback();
        le.onLeScan(device, -50, RECORD);
        le.onLeScan(device, -52, RECORD);
        // Two advertisements from the same device must both be reported, not merged into one, as
        // the -50 and -52 entries show.
        assertEquals(List.of("00:11:22:33:44:55/-50", "00:11:22:33:44:55/-52"), events);
        scanner.stop();
        assertEquals(0, shadowOf(adapter).getLeScanCallbacks().size());

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Clears the first scanner's results so the assertion below sees only the error from the
        // unsupported adapter.
        events.clear();
        new LegacyLeScanner(RuntimeEnvironment.getApplication(), callback).start();
        assertEquals(List.of(BluetoothState.BLUETOOTH_OFF), events);
    }
}
