package scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;


import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanControllerTest {
    private final List<Object> events = new ArrayList<>();
    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
            events.add(device.getAddress() + "/" + rssi);
        }

        @Override
        public void onError(BluetoothState state) {
            events.add(state);
        }
    };

    @Test
    public void startDeliversResultsUntilStop() {
        Context context = RuntimeEnvironment.getApplication();
        ScanController controller = new ScanController(context, callback);
        controller.start();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        android.bluetooth.le.ScanCallback le = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        le.onScanResult(1, new ScanResult(device, null, -60, 0));
        assertEquals(List.of("00:11:22:33:44:55/-60"), events);
        controller.stop();
        assertEquals(0, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }
}
