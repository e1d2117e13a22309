package app.device;

import android.content.Context;

import app.alerts.CommandFactory;
import app.callbacks.Connection;
import app.callbacks.ConnectionListener;
import app.listeners.SlotCallback;
import device.DeviceModel;
import app.packets.DemoPacketCodec;
import app.transport.DemoDeviceConnection;
import app.transport.DeviceConnection;
import app.transport.LeDeviceConnection;
import app.transport.SppDeviceConnection;
import app.bluetooth.ConnectionType;

/**
 * Unified interface combining high level commands from {@link Connection}
 * and low level transport control from {@link DeviceConnection}.
 */
public interface Link extends Connection, DeviceConnection {

    /**
     * Each connection object is both the options and the delegate of its LinkConnection; the
     * timeout is passed to the transport unchanged.
     */
    static Link create(Context ctx, ConnectionListener listener, ConnectionType type, long timeout) {
        switch (type) {
            case Demo:
                DemoDeviceConnection demo = new DemoDeviceConnection(listener, new DemoPacketCodec(), timeout);
                return new LinkConnection(ctx, demo, demo);
            case LE:
                LeDeviceConnection le = new LeDeviceConnection(listener, new CommandFactory(), timeout);
                return new LinkConnection(ctx, le, le);
            case SPP:
                SppDeviceConnection spp = new SppDeviceConnection(listener, new CommandFactory(), timeout);
                return new LinkConnection(ctx, spp, spp);
        }
        // Reached only for a type with no case above, so callers receive null.
        return null;
    }


    /**
     * Returns false when the link is not open; slots or an error arrive through the callback.
     */
    boolean requestAlerts(DeviceModel modelInfo, SlotCallback callback);
}
