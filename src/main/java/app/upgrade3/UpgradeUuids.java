/*
 * Two characteristic UUIDs that UpgradeDevice looks up in the BluetoothSupport service: it
 * receives notifications on one and writes upgrade bytes to the other.
 */
package app.upgrade3;

import java.util.UUID;

import app.bluetooth.BluetoothSupport;

public abstract class UpgradeUuids extends BluetoothSupport {
    public static final UUID NOTIFY_CHARACTERISTIC_UUID =
            UUID.fromString("92A0BCE0-9E05-11E2-AA59-F23C91AEC05E");
    public static final UUID WRITE_CHARACTERISTIC_UUID =
            UUID.fromString("92A0BAD4-9E05-11E2-AA59-F23C91AEC05E");
}
