/*
 * One picker entry: device and type are fixed, while rssi and lastSeen are refreshed in place when
 * the device is seen again.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;

/**
 * A device seen by a scan (or a paired one), with its transport, signal strength and when it was
 * last seen.
 */
public class BluetoothDeviceInfo {
    public final BluetoothDevice device;
    public final ConnectionType type;
    public int rssi;
    public long lastSeen;

    public BluetoothDeviceInfo(BluetoothDevice device, ConnectionType type, int rssi) {
        this.device = device;
        this.type = type;
        this.rssi = rssi;
        // elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so the age
        // stays correct.
        this.lastSeen = SystemClock.elapsedRealtime();
    }
}
