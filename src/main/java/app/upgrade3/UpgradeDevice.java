/*
 * Extends a GATT connection with a separate upgrade channel and a two-step bus-control handshake.
 * Service discovery enables notifications on the upgrade notify characteristic, and once that
 * descriptor write succeeds both characteristics are stored, which makes the channel ready.
 * takeBusControl sends an availability request; an enabled reply leads to a control request, and a
 * matching reply moves the state to bus control held. requestVersion and sendPayload send requests
 * whose replies are mapped to listener callbacks or error codes. Any failure goes through
 * notifyFailure, which posts onError on the handler. State, deviceType and listener are guarded by
 * lock; the characteristics are guarded by the object's own monitor.
 */
package app.upgrade3;

import app.callbacks.ConnectionListener;
import app.callbacks.QueuedPacket;
import app.callbacks.RequestQueue;

import app.alerts.ValentineOneSettings;

import app.io.DebugLog;

import app.bluetooth.BluetoothSupport;
import app.demo.GattConnection;

import device.DeviceModel;

import app.message.MessageFactory;
import app.message.DeviceMessage;
import app.status.DeviceStatus;
import app.message.MessageDecoder;

import protocol.request.AvailabilityRequest;
import protocol.request.ControlRequest;
import protocol.request.DataRequest;
import protocol.request.VersionRequest;

import protocol.response.BooleanStatusMessage;
import protocol.response.ByteStatusMessage;
import protocol.response.ByteValueMessage;
import protocol.response.ConnectionStateMessage;

import esp.upgrade.ESPUpgradeListener;
import esp.upgrade.EspUpgradeTask;
import esp.upgrade.ExtV1ConnectionWrapper;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.UUID;

public class UpgradeDevice extends GattConnection implements DeviceConnection, ExtV1ConnectionWrapper {
    /**
     * Both stay null until the notify descriptor write succeeds; isUpgradeChannelReady is true
     * only when both are set.
     */
    public BluetoothGattCharacteristic writeCharacteristic, notifyCharacteristic;
    public ESPUpgradeListener listener;
    /**
     * The current upgrade task; a new one replaces it in startUpgradeTransfer and it is aborted on
     * reset, close and abortUpgrade.
     */
    public EspUpgradeTask transfer;
    /**
     * The model requested in takeBusControl; it goes back to UNKNOWN_DEVICE whenever the link is
     * released.
     */
    public DeviceModel deviceType = DeviceModel.UNKNOWN_DEVICE;
    /**
     * Guards state, deviceType and listener, kept separate from the monitor that guards the
     * characteristics.
     */
    public final Object lock = new Object();
    // 55 inactive, 56 control requested, 57 bus control held, 58 abort requested
    public int state = 55;

    public UpgradeDevice(ConnectionListener listener, MessageFactory config,
                  long writeDelayMS) {
        super(listener, config, writeDelayMS);
    }

    /**
     * True only in state 57, so a handshake in progress (56) or an abort (58) does not count.
     */
    public boolean hasBusControl() {
        synchronized (lock) { return state == 57; }
    }

    @Override
    public void startUpgradeTransfer(byte[] image) {
        // Any earlier task is aborted before the field stops referring to it.
        if (transfer != null) transfer.abort();
        transfer = new EspUpgradeTask(this, listener, image, deviceType);
        transfer.reset();
    }

    @Override
    public void setListener(ESPUpgradeListener listener) {
        synchronized (lock) {
            this.listener = listener;
        }
    }

    /**
     * Reply filter for the control request. It compares the model reported in the reply with the
     * model that was requested. On a mismatch, the state returns to 55, a settings packet is
     * queued and error 207 releases the link. On a match, the state becomes 57 and the listener's
     * onCancel is posted. It returns true in both cases.
     */
    public final boolean onControlAcquired(ConnectionStateMessage msg) {
        DeviceModel given = msg.getConnectionState();

        if (given != deviceType) {
            synchronized (lock) {
                state = 55;
            }

            ValentineOneSettings packet = new ValentineOneSettings(DeviceModel.VALENTINE_ONE);
            // A null reply queue means no response is awaited for this packet.
            enqueue(new QueuedPacket(packet, null));
            notifyFailure(207, true);
            return true;
        }

        ESPUpgradeListener target;

        synchronized (lock) {
            state = 57;
            // The listener is captured under the lock and its callback is posted outside it, so
            // the callback runs later on the handler thread without holding the lock.
            target = listener;
        }

        if (target != null) getHandler().post(target::onCancel);
        return true;
    }

    /**
     * Error path of the control request: state 55, then error 201 with release.
     */
    public final void onBusControlFailed(String description) {
        synchronized (lock) {
            state = 55;
        }

        notifyFailure(201, true);
    }

    /**
     * Error path of the availability request: state 55, then error 200 with release.
     */
    public final void onControlTimeout(String description) {
        synchronized (lock) {
            state = 55;
        }

        notifyFailure(200, true);
    }

    /**
     * Starts the handshake unless bus control is already held; in that case it only posts
     * onBusReleased, which reports onCancel. The order is: leave normal operation, move to state
     * 56 with the new model, clear pending packets, switch write throttling on, then queue the
     * availability request.
     */
    @Override
    public void takeBusControl(DeviceModel deviceType) {
        if (hasBusControl()) {
            Log.w("LEV1cWrpr-Ext", "Already have bus control!");
            getHandler().post(this::onBusReleased);
            return;
        }

        setNormalOperation(false);
        synchronized (lock) {
            state = 56;
            // Stored before the request is built because both this request and requestBusControl
            // read deviceType.
            this.deviceType = deviceType;
        }

        clearPending();
        setWriteThrottle(true);

        AvailabilityRequest request = new AvailabilityRequest(DeviceModel.VALENTINE_ONE, this.deviceType);
        RequestQueue queue = new RequestQueue();

        // A response with alert id 130 is cast to BooleanStatusMessage and handed to
        // onControlResponse; the error path goes to onControlTimeout.
        queue.addAlertId(130);
        queue.filter = response -> this.onControlResponse((BooleanStatusMessage) response);
        queue.errorListener = this::onControlTimeout;

        QueuedPacket packet = new QueuedPacket(request, queue);

        // 3000 ms for the handshake steps, against 60000 ms for version and 25000 ms for data
        // requests.
        packet.delay = 3000L;
        enqueue(packet);
    }

    /**
     * Runs on the handler already, so it calls onCancel directly. It reads listener without taking
     * the lock.
     */
    public final void onBusReleased() {
        final ESPUpgradeListener target = listener;
        if (target != null) target.onCancel();
    }

    /**
     * An enabled reply keeps state 56 and sends the second step; a disabled reply ends the
     * handshake with state 55 and error 206 with release.
     */
    public final boolean onControlResponse(BooleanStatusMessage response) {
        if (response.isEnabled()) requestBusControl();
        else {
            synchronized (lock) {
                state = 55;
            }

            notifyFailure(206, true);
        }

        return true;
    }

    /**
     * Passes false for release, so a data timeout leaves deviceType and operation mode as they
     * were.
     */
    public final void onDataTimeout(String description) {
        notifyFailure(204, false);
    }

    /**
     * Status 0 posts onComplete, 2 gives error 209 and 3 gives 210; any other value, for example
     * 1, gives 208. None of these release the link.
     */
    public final boolean onDataReply(ByteStatusMessage response) {
        switch (response.getStatus()) {
            case 3:
                notifyFailure(210, false);
                break;
            case 2:
                notifyFailure(209, false);
                break;
            case 0:
                ESPUpgradeListener target;

                synchronized (lock) {
                    target = listener;
                }

                if (target != null) getHandler().post(target::onComplete);
                break;
            default:
                notifyFailure(208, false);
        }

        return true;
    }

    public final void onVersionTimeout(String description) {
        notifyFailure(205, false);
    }

    /**
     * Byte 0 posts getDeviceCount; 1, 2 and 3 give errors 223, 224 and 225; any other value, for
     * example 5, gives 226. None release the link.
     */
    public final boolean onStatusReply(ByteValueMessage response) {
        switch (response.getByteValue()) {
            case 3:
                notifyFailure(225, false);
                break;
            case 2:
                notifyFailure(224, false);
                break;
            case 1:
                notifyFailure(223, false);
                break;
            case 0:
                ESPUpgradeListener target;

                synchronized (lock) {
                    target = listener;
                }

                if (target != null) getHandler().post(target::getDeviceCount);
                break;
            default:
                notifyFailure(226, false);
        }

        return true;
    }

    @Override
    public void requestVersion(String description) {
        RequestQueue queue = new RequestQueue();

        queue.addAlertId(143);
        queue.filter = response -> this.onStatusReply((ByteValueMessage) response);
        queue.errorListener = this::onVersionTimeout;

        // The string argument becomes the request's third field, next to the client type and the
        // current deviceType.
        QueuedPacket packet = new QueuedPacket(new VersionRequest(getClientType(), deviceType, description),
                queue);

        packet.delay = 60000L;
        enqueue(packet);
    }

    @Override
    public void sendPayload(byte[] payload) {
        DataRequest request = new DataRequest(DeviceModel.VALENTINE_ONE, deviceType, payload);
        RequestQueue queue = new RequestQueue();

        // A reply with alert id 141 is handled as a ByteStatusMessage by onDataReply, and the
        // error path goes to onDataTimeout.
        queue.addAlertId(141);
        queue.filter = response -> this.onDataReply((ByteStatusMessage) response);
        queue.errorListener = this::onDataTimeout;

        QueuedPacket packet = new QueuedPacket(request, queue);

        packet.delay = 25000L;
        enqueue(packet);
    }

    /**
     * Second handshake step: both addressing models are VALENTINE_ONE and the body is the one-byte
     * form of the requested deviceType. The reply, alert id 132, goes to onControlAcquired.
     */
    public final void requestBusControl() {
        DeviceModel alt = DeviceModel.VALENTINE_ONE;
        byte[] data = new byte[] { this.deviceType.toByte() };

        ControlRequest request = new ControlRequest(alt, alt, data);
        RequestQueue queue = new RequestQueue();

        queue.addAlertId(132);
        queue.filter = response -> this.onControlAcquired((ConnectionStateMessage) response);
        queue.errorListener = this::onBusControlFailed;

        QueuedPacket packet = new QueuedPacket(request, queue);
        packet.delay = 3000L;

        enqueue(packet);
    }

    /**
     * Reads listener and, when release is true, restores normal operation and clears deviceType
     * under the lock. It never changes state, so every releasing caller sets 55 first.
     */
    public final void notifyFailure(int code, boolean release) {
        final int errorCode = code;
        ESPUpgradeListener target;

        synchronized (lock) {
            target = listener;

            if (release) {
                setNormalOperation(true);
                deviceType = DeviceModel.UNKNOWN_DEVICE;
            }
        }

        // With no listener nothing is posted, but the release above still happens.
        if (target != null) getHandler().post(() -> postListenerError(target, errorCode));
    }

    /**
     * Does nothing unless the channel is ready. Otherwise it aborts and drops the task, sets state
     * 58, clears pending packets and queues a settings packet with no reply. State 58 keeps
     * isUpgradeActive true until the link is lost, reset or closed.
     */
    @Override
    public void abortUpgrade() {
        if (!isUpgradeChannelReady()) return;

        if (transfer != null) {
            transfer.abort();
            transfer = null;
        }

        synchronized (lock) {
            state = 58;
        }

        clearPending();

        ValentineOneSettings packet = new ValentineOneSettings(DeviceModel.VALENTINE_ONE);
        enqueue(new QueuedPacket(packet, null));
    }

    /**
     * True in states 56, 57 and 58 once the channel is ready; during the handshake (56) sendBytes
     * already writes to the upgrade characteristic.
     */
    public final boolean isUpgradeActive() {
        if (!isUpgradeChannelReady()) return false;

        synchronized (lock) {
            return state != 55;
        }
    }

    @Override
    public boolean isReady() {
        return isConnectionReady();
    }

    @Override
    public void resetState(boolean fullReset) {
        // The superclass resets first, then the task is aborted; the field keeps its reference.
        super.resetState(fullReset);

        if (transfer != null) transfer.abort();

        synchronized (lock) {
            state = 55;
            deviceType = DeviceModel.UNKNOWN_DEVICE;
        }

    }

    @Override
    public void closeConnection() {
        // Upgrade state is cleared before the superclass closes the connection.
        if (transfer != null) transfer.abort();

        synchronized (lock) {
            state = 55;
            deviceType = DeviceModel.UNKNOWN_DEVICE;
        }

        super.closeConnection();
    }

    @Override
    public void sendRequest(QueuedPacket packet) {
        submit(packet, true);
    }

    /**
     * After the superclass handles the loss, only states 57 and 58 restore normal operation, clear
     * the model and post onReboot. A link lost during the handshake (56) posts nothing from here.
     */
    @Override
    public void onLinkLost(DeviceStatus status) {
        super.onLinkLost(status);

        ESPUpgradeListener target = null;

        synchronized (lock) {
            if (state == 57 || state == 58) {
                setNormalOperation(true);
                state = 55;
                deviceType = DeviceModel.UNKNOWN_DEVICE;
                target = listener;
            }
        }

        if (target != null) {
            ESPUpgradeListener copy = target;
            getHandler().post(copy::onReboot);
        }
    }

    /**
     * The discovery timeout is cancelled first. A failed status, a missing service or a missing
     * characteristic hands off to the superclass. Otherwise only notifications are enabled, and
     * setup resumes from onDescriptorWritten.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gattClient, int status) {
        cancelDiscoveryTimeout();

        if (status != BluetoothGatt.GATT_SUCCESS) {
            super.onServicesDiscovered(gattClient, status);
            return;
        }

        BluetoothGattService service = gattClient.getService(BluetoothSupport.SERVICE_UUID);
        if (service == null) {
            super.onServicesDiscovered(gattClient, status);
            return;
        }
        BluetoothGattCharacteristic write =
                service.getCharacteristic(UpgradeUuids.WRITE_CHARACTERISTIC_UUID),
                notify = service.getCharacteristic(UpgradeUuids.NOTIFY_CHARACTERISTIC_UUID);

        if (write == null || notify == null) {
            super.onServicesDiscovered(gattClient, status);
            return;
        }

        DebugLog.logVerbose("LEV1cWrpr-Ext", "Enabling notifications for " +
                "V1-Out/Client-In upgrade BluetoothGattCharacteristic...");
        setNotifications(gattClient, notify, true);
    }

    @Override
    public void onDescriptorWritten(BluetoothGatt gattClient,
                                          BluetoothGattDescriptor descriptor, int status) {
        BluetoothGattCharacteristic charac = descriptor.getCharacteristic();

        if (status != BluetoothGatt.GATT_SUCCESS) {
            UUID target = UpgradeUuids.NOTIFY_CHARACTERISTIC_UUID;

            // A failed notify descriptor write still continues setup, but the characteristics stay
            // unset, so isUpgradeChannelReady stays false.
            if (charac.getUuid().equals(target)) {
                continueSetup(gattClient);
            } else {
                super.onDescriptorWritten(gattClient, descriptor, status);
            }

            return;
        }

        // Descriptors of other characteristics follow the superclass path unchanged.
        if (!charac.getUuid().equals(UpgradeUuids.NOTIFY_CHARACTERISTIC_UUID)) {
            super.onDescriptorWritten(gattClient, descriptor, status);
            return;
        }

        BluetoothGattService service = gattClient.getService(BluetoothSupport.SERVICE_UUID);

        // The characteristics are stored only after notifications are on, so isUpgradeChannelReady
        // turns true only then.
        synchronized (this) {
            writeCharacteristic = service.getCharacteristic(UpgradeUuids.WRITE_CHARACTERISTIC_UUID);
            notifyCharacteristic = service.getCharacteristic(UpgradeUuids.NOTIFY_CHARACTERISTIC_UUID);
        }

        // continueSetup is reached on both the failure and the success path of the notify
        // descriptor, so setup goes on either way.
        continueSetup(gattClient);
    }

    @Override
    public boolean sendBytes(byte[] data) {
        // While an upgrade is active, every byte goes to the upgrade characteristic instead of the
        // superclass's write path.
        return isUpgradeActive() ? writeBlock(data) : super.sendBytes(data);
    }

    /**
     * Snapshots the GATT client and write characteristic under the object's monitor. It returns
     * false when either is missing or when data is null; otherwise it returns the Android result
     * of starting the characteristic write.
     */
    @Override
    public boolean writeBlock(byte[] data) {
        BluetoothGatt gattClient;
        BluetoothGattCharacteristic charac;

        synchronized (this) {
            gattClient = bluetoothGatt;
            charac = writeCharacteristic;
        }

        if (gattClient == null || charac == null) {
            DebugLog.logVerbose("LEV1cWrpr-Ext", String.format("writeUpgradeData(byte[])" +
                    " -> gatt == null : %b, charac == null : %b", (gattClient == null),
                    (charac == null)));

            return false;
        }

        if (data == null) {
            DebugLog.logVerbose("LEV1cWrpr-Ext", "write(byte[]) -> byte array == null");
            return false;
        }

        // Write throttling, switched on in takeBusControl, is turned off here at each
        // upgrade-channel write.
        setWriteThrottle(false);
        charac.setValue(data);

        return gattClient.writeCharacteristic(charac);
    }

    /**
     * Notifications from other characteristics go to the superclass. Upgrade notifications are
     * appended to the shared receiveBuffer and decoded from that buffer rather than from this
     * chunk alone. If decoding fails, only the new chunk goes to onUnparsedData; a decoded message
     * is dispatched only when handleMessage returns false.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gattClient,
                                              BluetoothGattCharacteristic characteristic) {
        if (!characteristic.getUuid().equals(UpgradeUuids.NOTIFY_CHARACTERISTIC_UUID)) {
            super.onCharacteristicChanged(gattClient, characteristic);
            return;
        }

        byte[] data = characteristic.getValue();
        receiveBuffer.addAll(data);

        DeviceMessage message = MessageDecoder.decode(decoderContext, receiveBuffer, decodeOptions);

        if (message == null) {
            onUnparsedData(data);
            return;
        }

        if (handleMessage(message)) return;
        dispatchMessage(message);
    }

    /**
     * Called from the handler post in notifyFailure, so onError runs on the handler thread.
     */
    public static void postListenerError(ESPUpgradeListener listener, int code) {
        listener.onError(code);
    }

    @Override
    public boolean isUpgradeChannelReady() {
        synchronized (this) {
            // Read under the same monitor that onDescriptorWritten uses to store the pair, so the
            // two fields are never seen half-set.
            return notifyCharacteristic != null && writeCharacteristic != null;
        }
    }
}
