/*
 * Pairs a Bluetooth device with its connection type as a value object whose equality and hash
 * cover both fields.
 */
package util;

import android.bluetooth.BluetoothDevice;

import androidx.core.util.ObjectsCompat;

import app.bluetooth.ConnectionType;

public class DeviceInfo {

    public final BluetoothDevice device;
    public final ConnectionType type;

    public DeviceInfo(BluetoothDevice device, ConnectionType type) {
        this.device = device;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null; either field may be null and then equals only null.
        if (!(o instanceof DeviceInfo)) {
            return false;
        }
        DeviceInfo p = (DeviceInfo) o;
        return ObjectsCompat.equals(p.device, device) &&
                ObjectsCompat.equals(p.type, type);
    }

    @Override
    public int hashCode() {
        // XOR of the two hashes, with 0 for a null field, so equal objects get the same hash.
        return (device == null ? 0 : device.hashCode()) ^
                (type == null ? 0 : type.hashCode());
    }

    @Override
    public String toString() {
        return "Pair{" + device + " " + type + "}";
    }

}
