package app.upgrade3;

import esp.upgrade.ESPUpgradeListener;

import device.DeviceModel;

/**
 * Operations an upgrade flow drives on a device link. isUpgradeChannelReady tells whether the
 * upgrade channel is usable.
 */
public interface DeviceConnection {
    void abortUpgrade();
    boolean isUpgradeChannelReady();
    void requestVersion(String deviceType);
    void sendPayload(byte[] payload);
    void setListener(ESPUpgradeListener listener);
    void startUpgradeTransfer(byte[] payload);
    void takeBusControl(DeviceModel model);

    // The upgrade service's names for the operations above.
    default void close() { abortUpgrade(); }
    default boolean supportsUpgrades() { return isUpgradeChannelReady(); }
    default void sendCommand(String version) { requestVersion(version); }
    default void sendHeaders(byte[] header) { sendPayload(header); }
    default void sendUpgradeData(byte[] image) { startUpgradeTransfer(image); }
    default void setModel(DeviceModel model) { takeBusControl(model); }
}
