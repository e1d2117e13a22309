// Replacement for the device packet library's scan listener, written from its callers.
package app.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface BluetoothConnectListener {
    void onDeviceFound(BluetoothScanner scanner, BluetoothDevice device, ConnectionType type, int rssi);

    /** The scan ended without being stopped by the caller (its timeout ran out). */
    default void onScanStopped(BluetoothScanner scanner) { onScanTimeout(scanner); }

    /** The upgrade service's name for onScanStopped. */
    default void onScanTimeout(BluetoothScanner scanner) { }
}
