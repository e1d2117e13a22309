/*
 * Drives BluetoothScanner over Robolectric's shadow LE scanner. A listener records each found
 * device as address, connection type and RSSI, plus a marker when the scan stops. A scan given an
 * address reports only that device and stops when its timeout elapses on the main looper. A scan
 * without an address reports every advertiser.
 */
package app.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BluetoothScannerTest {

    @Test
    public void leScanReportsTheSoughtDeviceUntilItsTimeoutAndWithoutOneEveryDevice() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothSupport.getAdapter(context);
        shadowOf(adapter).setEnabled(true);
        List<String> seen = new ArrayList<>();
        BluetoothScanner scanner = new BluetoothScanner(context);
        scanner.setListener(new BluetoothConnectListener() {
            @Override
            public void onDeviceFound(BluetoothScanner s, BluetoothDevice device, ConnectionType type, int rssi) {
                seen.add(device.getAddress() + " " + type + " " + rssi);
            }

            @Override
            public void onScanStopped(BluetoothScanner s) {
                seen.add("stopped");
            }
        });
        // Devices in range, seen once the scan starts.
        ShadowBluetoothLeScanner le = shadowOf(adapter.getBluetoothLeScanner());
        le.addScanResult(new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:88"), null, -50, 0));
        le.addScanResult(new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:77"), null, -40, 0));
        scanner.setScanTimeout(1000);
        // Of the two queued devices, only the one matching the address is reported, with its own
        // RSSI of -40.
        assertTrue(scanner.startScan("00:11:22:33:44:77", ConnectionType.LE));
        // Idling 1000 ms runs the timeout, which stops the scan, calls onScanStopped and
        // unregisters the scan callback.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("00:11:22:33:44:77 LE -40", "stopped"), seen);
        assertTrue(le.getScanCallbacks().isEmpty());

        // Without an address (the device picker's scan) every advertiser is reported.
        seen.clear();
        scanner.setScanTimeout(0);
        // With a zero timeout no stop is reported during this idle, so seen holds just the two
        // device entries.
        scanner.startScan(ConnectionType.LE);
        ShadowLooper.idleMainLooper();
        assertEquals(2, seen.size());
    }
}
