/*
 * Records a device's serial number and version list at a given timestamp; fromDevice takes the
 * references from a Device, so the versions array is shared, not copied.
 */
package app.upgrade;

public class DeviceSnapshot {

    public final String serialNumber;
    public final String[] versions;
    public final long timestamp;

    public DeviceSnapshot(String serialNumber, String[] versions, long timestamp) {
        this.serialNumber = serialNumber;
        this.versions = versions;
        this.timestamp = timestamp;
    }

    public static DeviceSnapshot fromDevice( Device device, long timestamp ) {
        return new DeviceSnapshot(device.serialNumber, device.versions, timestamp );
    }

}
