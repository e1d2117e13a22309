package app.callbacks;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.listeners.ConfigCallbacks;
import app.listeners.ConnectionCallbacks;
import app.listeners.ResultCallback;
import app.listeners.SlotCallback;
import device.DeviceModel;
import app.logic.LogicMode;
import app.bluetooth.BluetoothSupport;
import app.bluetooth.ConnectionStateListener;
import app.bluetooth.ConnectionType;

import java.util.List;

/**
 * Device connection contract; command methods report through the supplied callback rather than a
 * return value.
 */
public interface Connection {

    /**
     * Prefers LE when the context reports LE support and falls back to SPP otherwise.
     */
    static ConnectionType detectTransport(Context ctx) {
        return BluetoothSupport.supportsLe(ctx) ? ConnectionType.LE : ConnectionType.SPP;
    }

    /**
     * Returns false when the connection attempt could not be started.
     */
    boolean connect(BluetoothDevice device, ConnectionType type, ConnectionStateListener listener);

    boolean connectByName(String deviceName, ConnectionStateListener listener);

    void disconnect();

    ConnectionType getTransport();

    boolean isConnected();

    boolean isScanning();

    void startScan(ResultCallback callback);

    boolean isBusy();

    boolean isReady();

    void sendModel(DeviceModel modelInfo, ResultCallback callback);

    void loadModel(DeviceModel modelInfo, SlotCallback callback);

    void readModel(DeviceModel modelInfo, SlotCallback callback);

    void requestModel(DeviceModel modelInfo, SlotCallback callback);

    void setLogicMode(LogicMode mode, ResultCallback callback);

    void setRecording(boolean recording, ResultCallback callback);

    void setMuted(boolean muted, ResultCallback callback);

    void setLevel(byte level, ResultCallback callback);

    void setOptions(boolean autoConnect, boolean sensitiveMode, ResultCallback callback);

    void setFrequency(double freq, SlotCallback callback);

    /**
     * Sends one command byte aimed at the given model and model position.
     */
    void sendCommand(byte command, byte model, byte modelPos, ResultCallback callback);

    void sendModelData(DeviceModel modelInfo, byte[] data, ResultCallback callback);

    void write(byte[] data, ResultCallback callback);

    void ping(ResultCallback callback);

    void readVersion(SlotCallback callback);

    void readConfig(SlotCallback callback);

    void readSlots(SlotCallback callback);

    void readStatus(SlotCallback callback);

    void readAlerts(SlotCallback callback);

    void readInfo(SlotCallback callback);

    void readChannel(SlotCallback callback);

    /**
     * Writes the listed slots and reports through the slot callback.
     */
    void writeSlots(List list, SlotCallback callback);

    void setAutoReconnect(boolean enabled);

    /**
     * Returns the address as a DeviceModel, the same type used to address outgoing packets.
     */
    DeviceModel getAddress();

    BluetoothDevice getDevice();

    void setName(String name);

    void reset();

    void setDebug(boolean enabled);

    void setConnectionCallbacks(ConnectionCallbacks callbacks);

    void setConfigCallbacks(ConfigCallbacks callbacks);
}
