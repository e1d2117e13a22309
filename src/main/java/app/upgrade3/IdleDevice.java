/*
 * Lets a SimpleConnection be passed where a DeviceConnection is expected. Its three constructor
 * arguments go straight to SimpleConnection, and the upgrade methods ignore their arguments.
 */
package app.upgrade3;

import app.callbacks.ConnectionListener;

import app.message.MessageFactory;

import app.demo.SimpleConnection;

import esp.upgrade.ESPUpgradeListener;

import device.DeviceModel;

/**
 * SimpleConnection variant where every upgrade operation does nothing. Because
 * isUpgradeChannelReady is always false, no upgrade can proceed over it.
 */
public class IdleDevice extends SimpleConnection implements DeviceConnection {

    public IdleDevice(ConnectionListener listener, MessageFactory config,
               long writeDelayMs) {
        super(listener, config, writeDelayMs);
    }

    @Override
    public boolean isUpgradeChannelReady() {
        // Callers that check channel readiness before starting an upgrade see this connection as
        // unavailable.
        return false;
    }

    @Override
    public void abortUpgrade() {}

    @Override
    public void startUpgradeTransfer(byte[] firmwareImage) {}

    @Override
    public void setListener(ESPUpgradeListener listener) {}

    @Override
    public void requestVersion(String deviceType) {}

    @Override
    public void sendPayload(byte[] data) {}

    @Override
    public void takeBusControl(DeviceModel deviceType) {}
}
