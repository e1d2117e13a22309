/*
 * Lets a DemoConnection be passed where a DeviceConnection is expected. Its three constructor
 * arguments go straight to DemoConnection, and the upgrade methods ignore their arguments.
 */
package app.upgrade3;

import app.callbacks.ConnectionListener;

import app.message.MessageFactory;

import app.demo.DemoConnection;

import esp.upgrade.ESPUpgradeListener;

import device.DeviceModel;

/**
 * DemoConnection variant where every upgrade operation does nothing. Because
 * isUpgradeChannelReady is always false, no upgrade can proceed over it.
 */
public class StubDevice extends DemoConnection implements DeviceConnection {

    public StubDevice(ConnectionListener listener, MessageFactory config,
                      long writeDelayMS) {
        super(listener, config, writeDelayMS);
    }

    @Override
    public void startUpgradeTransfer(byte[] firmwareImage) {}

    @Override
    public void setListener(ESPUpgradeListener listener) {}

    @Override
    public void abortUpgrade() {}

    @Override
    public boolean isUpgradeChannelReady() {
        // Callers that check channel readiness before starting an upgrade see this connection as
        // unavailable.
        return false;
    }

    @Override
    public void requestVersion(String deviceType) {}

    @Override
    public void sendPayload(byte[] data) {}

    @Override
    public void takeBusControl(DeviceModel deviceType) {}
}
