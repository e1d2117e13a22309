package app.callbacks;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.listeners.ConfigCallbacks;
import app.listeners.ResultCallback;
import app.listeners.SlotCallback;
import app.radar.model.BoxState;
import app.radar.model.FrequencyStep;
import app.radar.model.ProfileData;
import app.radar.model.SweepDefinition;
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
        return BluetoothSupport.isLeSupported(ctx) ? ConnectionType.LE : ConnectionType.SPP;
    }

    /**
     * Returns false when the connection attempt could not be started.
     */
    boolean connect(BluetoothDevice device, ConnectionType type, ConnectionStateListener listener);

    /** Plays the demo script (its text, not a file name). */
    boolean startDemo(String script, ConnectionStateListener listener);

    void disconnect();

    ConnectionType getConnectionType();

    boolean isConnected();

    boolean isConnecting();

    /** Connected: requests can be sent. */
    boolean isAvailable();

    /** Demo mode. */
    boolean isSearching();

    /** Legacy mode: the detector sends frames without checksum. */
    boolean isDemo();

    boolean isBusy();

    boolean isReady();

    /** Returns the given device to its factory settings. */
    void restoreFactoryDefaults(DeviceModel modelInfo, ResultCallback callback);

    void readVersion(DeviceModel modelInfo, SlotCallback<String> callback);

    void requestSerialNumber(DeviceModel modelInfo, SlotCallback<String> callback);

    /** Reads the six configuration bytes of the given device. */
    void readConfig(DeviceModel modelInfo, SlotCallback<byte[]> callback);

    /** Sends the logic mode. */
    void changeMode(LogicMode mode, ResultCallback callback);

    void setSavvyUnmute(boolean enabled, ResultCallback callback);

    /** true = unmute. */
    void setAlertState(boolean unmute, ResultCallback callback);

    void setSavvyMuteSpeed(byte speed, ResultCallback callback);

    void setDisplayOn(boolean on, boolean flag, ResultCallback callback);

    /** Tells the detector whether a custom profile (true) or the factory one (false) is in effect. */
    void saveProfile(boolean custom, boolean flag, ResultCallback callback);

    /** Reads the highest sweep index, the sweep sections and the sweep definitions. */
    void readSweepData(double version, SlotCallback<ProfileData> callback);

    /**
     * Sends three level bytes.
     */
    void writeLevels(byte first, byte second, byte third, ResultCallback callback);

    void writeConfig(DeviceModel modelInfo, byte[] data, ResultCallback callback);

    void writeUserBytes(byte[] data, ResultCallback callback);

    void requestStatus(ResultCallback callback);

    void queryUserBytes(SlotCallback<byte[]> callback);

    void querySweepDefinitions(SlotCallback<List<SweepDefinition>> callback);

    void requestDefaultSweeps(SlotCallback<List<SweepDefinition>> callback);

    void querySavvyStatus(SlotCallback<BoxState> callback);

    void requestSweepSections(SlotCallback<List<FrequencyStep>> callback);

    void requestBatteryVoltage(SlotCallback<String> callback);

    void readLevels(SlotCallback<byte[]> callback);

    /**
     * Writes the sweeps; the callback gets 0, or the index of a sweep that could not be written.
     */
    void writeCustomSweeps(List<SweepDefinition> list, SlotCallback<Integer> callback);

    void setAutoConnect(boolean enabled);

    /**
     * Returns the address as a DeviceModel, the same type used to address outgoing packets.
     */
    DeviceModel getAddress();

    BluetoothDevice getDevice();

    void setDemoFile(String script);

    void release();

    void shutdown(boolean resetSerial);

    void setDataListener(ConnectionListener listener);

    void setStateListener(ConnectionStateListener listener);

    void setConfigListener(ConfigCallbacks callbacks);

    // The callers' other names for the same operations.

    default DeviceModel getDeviceModel() { return getAddress(); }

    default DeviceModel getModel() { return getAddress(); }

    default void requestDetails(DeviceModel modelInfo, SlotCallback<String> callback) { readVersion(modelInfo, callback); }

    default void requestInfo(DeviceModel modelInfo, SlotCallback<String> callback) { requestSerialNumber(modelInfo, callback); }

    default void resetConfig(DeviceModel modelInfo, ResultCallback callback) { restoreFactoryDefaults(modelInfo, callback); }

    default void readUserBytes(SlotCallback<byte[]> callback) { queryUserBytes(callback); }

    default void readCustomSweeps(SlotCallback<List<SweepDefinition>> callback) { querySweepDefinitions(callback); }

    default void readSavvyStatus(SlotCallback<BoxState> callback) { querySavvyStatus(callback); }

    default void requestBoxState(SlotCallback<BoxState> callback) { querySavvyStatus(callback); }

    default void setMode(LogicMode mode, ResultCallback callback) { changeMode(mode, callback); }

    default void setLightOn(boolean on, boolean flag, ResultCallback callback) { setDisplayOn(on, flag, callback); }

    default void setPower(boolean on, boolean flag, ResultCallback callback) { setDisplayOn(on, flag, callback); }

    default void sync(boolean enabled, ResultCallback callback) { setSavvyUnmute(enabled, callback); }

    default void requestStop(ResultCallback callback) { requestStatus(callback); }
}
