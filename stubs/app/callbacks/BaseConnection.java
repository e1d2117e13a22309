// Replacement for the device packet library's client layer, written from its callers
// (app.device.LinkConnection and the users of Connection): each operation builds the request
// packet of protocol.command, sends it through the transport (app.demo.BaseConnection) and, where
// a reply is awaited, registers a RequestQueue for the reply id whose filter decodes the reply
// for the callback. Which request serves an operation is shown by the code only for some (see
// the demo's reply table); for the others a request is chosen by its shape (one packet per
// operation, documented at the operation). Writes that await no reply complete once queued.
package app.callbacks;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.alertdata.FlagsField;
import app.alertdata.IntField;
import app.alertdata.ParsedField;
import app.alertdata.RecordListField;
import app.bluetooth.ConnectionStateListener;
import app.bluetooth.ConnectionType;
import app.listeners.ConfigCallbacks;
import app.listeners.ResultCallback;
import app.listeners.SlotCallback;
import app.logic.LogicMode;
import app.message.DeviceMessage;
import app.radar.model.BoxState;
import app.radar.model.FrequencyStep;
import app.radar.model.ProfileData;
import app.radar.model.SweepDefinition;
import device.DeviceModel;
import protocol.command.BaseCommand;
import protocol.command.HelloCommand;
import protocol.command.QueryCommand;
import protocol.command.RequestAddressCommand;
import protocol.command.RequestBlockCommand;
import protocol.command.RequestConfigCommand;
import protocol.command.RequestInfoCommand;
import protocol.command.RequestLogCommand;
import protocol.command.RequestMeterCommand;
import protocol.command.RequestResetCommand;
import protocol.command.RequestSnapshotCommand;
import protocol.command.RequestStatusCommand;
import protocol.command.RequestVersionCommand;
import protocol.command.SetEnabledCommand;
import protocol.command.SetKeyCommand;
import protocol.command.SetKeysCommand;
import protocol.command.SetModeCommand;
import protocol.command.SetOptionCommand;
import protocol.command.SetRouteCommand;
import protocol.command.SetThreeBytesCommand;
import protocol.command.StartCommand;
import protocol.command.StopCommand;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseConnection implements Connection {
    public static final String NOT_CONNECTED = "Not connected";

    public final Context context;
    /** The transport. */
    public final app.demo.BaseConnection options;

    public BaseConnection(Context context, app.demo.BaseConnection options) {
        this.context = context;
        this.options = options;
    }

    /** Hands a request to the transport. */
    public void sendPacket(QueuedPacket packet) {
        options.onMessage(packet);
    }

    /** Sends a packet that awaits no reply. */
    public void send(DeviceMessage packet, ResultCallback callback) {
        boolean up = options.isConnected();
        if (up) sendPacket(new QueuedPacket(packet, null));
        if (callback != null) callback.onComplete(up ? null : NOT_CONNECTED);
    }

    /**
     * Sends a request whose replies (id replyId) go to filter until it takes one; a timeout goes to
     * callback. The callback hears once: the demo replays recordings to the filter and may still
     * queue the request.
     */
    public <T> void request(DeviceMessage packet, int replyId, PacketFilter filter, SlotCallback<T> callback) {
        AtomicBoolean done = new AtomicBoolean();
        RequestQueue queue = new RequestQueue(p -> !done.get() && filter.accept(p) && !done.getAndSet(true), error -> {
            if (!done.getAndSet(true) && callback != null) callback.onSlots(null, error);
        });
        queue.addAlertId(replyId);
        sendPacket(new QueuedPacket(packet, queue));
    }

    /** Gives the result to the callback; true, so a filter can return it. */
    public static <T> boolean deliver(SlotCallback<T> callback, T result) {
        if (callback != null) callback.onSlots(result, null);
        return true;
    }

    // ---- link ----

    @Override
    public boolean connect(BluetoothDevice device, ConnectionType type, ConnectionStateListener listener) {
        if (device == null || type != options.getType()) return false;
        options.setStateListener(listener);
        options.onConnect(context, device);
        return true;
    }

    @Override
    public boolean startDemo(String script, ConnectionStateListener listener) {
        if (!options.supportsDemo()) return false;
        options.setStateListener(listener);
        options.setDemoData(script);
        options.onConnect(context, null);
        return true;
    }

    @Override public void disconnect() { options.onDisconnect(false); }

    @Override public void shutdown(boolean resetSerial) { options.onDisconnect(true); }

    @Override
    public void release() {
        options.onDisconnect(true);
        options.reset();
    }

    @Override public ConnectionType getConnectionType() { return options.getType(); }

    @Override public boolean isConnected() { return options.isConnected(); }

    @Override public boolean isConnecting() { return options.isConnecting(); }

    @Override public boolean isAvailable() { return options.isConnected(); }

    /** A demo transport that is connected or connecting: DeviceManager starts the demo only when not. */
    @Override public boolean isSearching() { return options.supportsDemo() && (options.isConnected() || options.isConnecting()); }

    @Override public boolean isDemo() { return getAddress() == DeviceModel.VALENTINE_ONE_NO_CHECKSUM; }

    /** The transport is held for an upgrade. */
    @Override public boolean isBusy() { return !options.isNormalOperation(); }

    @Override public boolean isReady() { return options.isReady(); }

    @Override public DeviceModel getAddress() { return options.getClientType(); }

    @Override public BluetoothDevice getDevice() { return options.device; }

    @Override public void setAutoConnect(boolean enabled) { options.onStart(enabled); }

    @Override public void setDemoFile(String script) { options.setDemoData(script); }

    @Override public void setDataListener(ConnectionListener listener) { options.setListener(listener); }

    @Override public void setStateListener(ConnectionStateListener listener) { options.setStateListener(listener); }

    @Override public void setConfigListener(ConfigCallbacks callbacks) { options.setCallback(callbacks); }

    // ---- reads: request id -> reply id ----

    /** 0x01 -> 0x02 from that device. */
    @Override
    public void readVersion(DeviceModel model, SlotCallback<String> callback) {
        request(new HelloCommand(getAddress(), model), 0x02,
                p -> p.getSourceDevice() == model && deliver(callback, (String) p.decode()), callback);
    }

    /** 0x03 -> 0x04 from that device. */
    @Override
    public void requestSerialNumber(DeviceModel model, SlotCallback<String> callback) {
        request(new QueryCommand(getAddress(), model), 0x04,
                p -> p.getSourceDevice() == model && deliver(callback, (String) p.decode()), callback);
    }

    /** 0x11 -> 0x12 (six bytes) from that device. */
    @Override
    public void readConfig(DeviceModel model, SlotCallback<byte[]> callback) {
        request(new RequestSnapshotCommand(getAddress(), model), 0x12,
                p -> p.getSourceDevice() == model && deliver(callback, (byte[]) p.decode()), callback);
    }

    @Override
    public void queryUserBytes(SlotCallback<byte[]> callback) { readConfig(getAddress(), callback); }

    /** 0x71 -> 0x72; its third payload byte is the number of SAVVY units connected. */
    @Override
    public void querySavvyStatus(SlotCallback<BoxState> callback) {
        request(new RequestResetCommand(getAddress()), 0x72, p -> {
            BoxState state = ((FlagsField) p).getFlags();
            state.savvyCount = p.getPayload()[2];
            return deliver(callback, state);
        }, callback);
    }

    /** 0x62 -> 0x63 ("a.b" text). */
    @Override
    public void requestBatteryVoltage(SlotCallback<String> callback) {
        request(new RequestBlockCommand(getAddress()), 0x63, p -> deliver(callback, (String) p.decode()), callback);
    }

    /** 0x24 -> 0x25 (the levels written by writeLevels). */
    @Override
    public void readLevels(SlotCallback<byte[]> callback) {
        request(new RequestInfoCommand(getAddress()), 0x25, p -> deliver(callback, p.getPayload()), callback);
    }

    /** 0x22 -> 0x23 groups. */
    @Override
    public void requestSweepSections(SlotCallback<List<FrequencyStep>> callback) {
        GroupAssembler groups = new GroupAssembler();
        request(new RequestVersionCommand(getAddress()), 0x23, p -> {
            List sections = groups.addGroup((RecordListField) p);
            return sections != null && deliver(callback, sections);
        }, callback);
    }

    /** 0x16 -> 0x17 per sweep, after the highest index. */
    @Override
    public void querySweepDefinitions(SlotCallback<List<SweepDefinition>> callback) {
        readSweeps(new RequestAddressCommand(getAddress()), callback);
    }

    /** 0x18 -> 0x17 per sweep, after the highest index. */
    @Override
    public void requestDefaultSweeps(SlotCallback<List<SweepDefinition>> callback) {
        DeviceModel origin = getAddress();
        readSweeps(new BaseCommand(origin, origin, 0x18) { }, callback);
    }

    /** 0x19 -> 0x20: the highest sweep index. */
    private void readMaxSweepIndex(SlotCallback<Integer> callback) {
        request(new RequestConfigCommand(getAddress()), 0x20, p -> deliver(callback, ((IntField) p).getValue()), callback);
    }

    private void readSweeps(DeviceMessage packet, SlotCallback<List<SweepDefinition>> callback) {
        readMaxSweepIndex((max, error) -> {
            if (error != null) {
                callback.onSlots(null, error);
                return;
            }
            FrameAssembler frames = new FrameAssembler(max + 1);
            request(packet, 0x17, p -> {
                List sweeps = frames.addFrame(((ParsedField) p).getParsed());
                return sweeps != null && deliver(callback, sweeps);
            }, callback);
        });
    }

    /** The highest sweep index, then the sweep sections, then the sweep definitions. */
    @Override
    public void readSweepData(double version, SlotCallback<ProfileData> callback) {
        ProfileData data = new ProfileData();
        readMaxSweepIndex((max, error) -> {
            if (error != null) {
                callback.onSlots(null, error);
                return;
            }
            data.profileId = max;
            requestSweepSections((sections, sectionsError) -> {
                if (sectionsError != null) {
                    callback.onSlots(null, sectionsError);
                    return;
                }
                data.sweepBands = sections;
                querySweepDefinitions((sweeps, sweepsError) -> {
                    data.sweepDefinitions = sweeps;
                    callback.onSlots(sweepsError == null ? data : null, sweepsError);
                });
            });
        });
    }

    // ---- writes (no reply awaited) ----

    /** 0x14 to that device. */
    @Override
    public void restoreFactoryDefaults(DeviceModel model, ResultCallback callback) {
        send(new SetRouteCommand(getAddress(), model), callback);
    }

    /** 0x13 with the bytes, to that device. */
    @Override
    public void writeConfig(DeviceModel model, byte[] data, ResultCallback callback) {
        send(new SetKeysCommand(getAddress(), model, data), callback);
    }

    @Override
    public void writeUserBytes(byte[] data, ResultCallback callback) { writeConfig(getAddress(), data, callback); }

    /**
     * 0x15 per sweep, the last with the commit bit; the detector answers the commit with 0x16 (chosen
     * here): 0 when it took every sweep, else the number (from 1) of the first it rejected. An empty
     * list writes nothing and reports 0.
     */
    @Override
    public void writeCustomSweeps(List<SweepDefinition> sweeps, SlotCallback<Integer> callback) {
        if (!options.isConnected()) {
            if (callback != null) callback.onSlots(null, NOT_CONNECTED);
            return;
        }
        int last = sweeps.size() - 1;
        for (int i = 0; i < last; i++) sendPacket(new QueuedPacket(new SetKeyCommand(getAddress(), sweeps.get(i)), null));
        if (last < 0) {
            deliver(callback, 0);
            return;
        }
        SweepDefinition commit = sweeps.get(last).clone();
        commit.setCommit(true);
        request(new SetKeyCommand(getAddress(), commit), 0x16, p -> deliver(callback, p.getPayload()[0] & 0xFF), callback);
    }

    /** 0x36 with the mode's position from 1. */
    @Override
    public void changeMode(LogicMode mode, ResultCallback callback) {
        send(new SetOptionCommand(getAddress(), (byte) (mode.ordinal() + 1)), callback);
    }

    /** 0x76. */
    @Override
    public void setSavvyUnmute(boolean enabled, ResultCallback callback) {
        send(new SetEnabledCommand(getAddress(), enabled), callback);
    }

    /** 0x75. */
    @Override
    public void setSavvyMuteSpeed(byte speed, ResultCallback callback) {
        send(new SetModeCommand(getAddress(), speed), callback);
    }

    /** 0x34 mutes, 0x35 unmutes. */
    @Override
    public void setAlertState(boolean unmute, ResultCallback callback) {
        DeviceModel origin = getAddress();
        send(unmute ? new RequestMeterCommand(origin) : new RequestLogCommand(origin), callback);
    }

    /** 0x41 turns the display on, 0x42 off. */
    @Override
    public void setDisplayOn(boolean on, boolean flag, ResultCallback callback) {
        DeviceModel origin = getAddress();
        send(on ? new StartCommand(origin) : new StopCommand(origin), callback);
    }

    /** 0x38 (chosen here) with 1 when a custom profile is in effect, 0 for the factory one. */
    @Override
    public void saveProfile(boolean custom, boolean flag, ResultCallback callback) {
        DeviceModel origin = getAddress();
        send(new BaseCommand(origin, origin, 0x38, (byte) (custom ? 1 : 0)) { }, callback);
    }

    /** 0x39. */
    @Override
    public void writeLevels(byte first, byte second, byte third, ResultCallback callback) {
        send(new SetThreeBytesCommand(getAddress(), first, second, third), callback);
    }

    /** 0x37: the status stream answers it. */
    @Override
    public void requestStatus(ResultCallback callback) {
        send(new RequestStatusCommand(getAddress()), callback);
    }
}
