/*
 * Combines the command interface with transport control. For each connection type it picks the
 * device object that backs both through one LinkConnection.
 */
package app.device;

import android.content.Context;

import app.alerts.CommandFactory;
import app.callbacks.Connection;
import app.callbacks.ConnectionListener;
import app.listeners.SlotCallback;
import device.DeviceModel;
import app.message.MessageFactory;
import app.slots.CodeSlot;
import app.upgrade3.DeviceConnection;
import app.upgrade3.IdleDevice;
import app.upgrade3.StubDevice;
import app.upgrade3.UpgradeDevice;
import app.bluetooth.ConnectionType;

/**
 * Unified interface combining high level commands from {@link Connection}
 * and low level transport control from {@link DeviceConnection}.
 */
public interface Link extends Connection, DeviceConnection {

    /**
     * Demo, LE and SPP each build one device object and pass it twice, as options and as delegate.
     * Any other type returns null.
     */
    static Link create(Context ctx, ConnectionListener listener, ConnectionType type, long timeout) {
        switch (type) {
            case Demo:
                StubDevice demo = new StubDevice(listener, new MessageFactory(), timeout);
                return new LinkConnection(ctx, demo, demo);
            case LE:
                UpgradeDevice le = new UpgradeDevice(listener, new CommandFactory(), timeout);
                return new LinkConnection(ctx, le, le);
            case SPP:
                IdleDevice spp = new IdleDevice(listener, new CommandFactory(), timeout);
                return new LinkConnection(ctx, spp, spp);
        }
        return null;
    }


    /**
     * In LinkConnection, this returns false without sending when the upgrade channel is not ready.
     * The code slots, or an error with null slots, arrive through the callback.
     */
    boolean requestHeaders(DeviceModel modelInfo, SlotCallback<CodeSlot[]> callback);
}
