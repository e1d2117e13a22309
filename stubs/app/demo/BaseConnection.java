// Replacement for the device packet library's transport base, written from its callers
// (DemoConnection, GattConnection, SimpleConnection and their upgrade3 subclasses): connection
// state machine reported through Handler message 445, receive buffer + MessageDecoder, the
// outgoing packet queue and the MessageRouter that matches replies to RequestQueues.
package app.demo;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.alertdata.SpanField;
import app.band.GrowableByteArray;
import app.bluetooth.BluetoothSupport;
import app.bluetooth.ConnectionState;
import app.bluetooth.ConnectionStateListener;
import app.bluetooth.ConnectionType;
import app.callbacks.AlertBuffer;
import app.callbacks.ConnectionListener;
import app.callbacks.MessageRouter;
import app.callbacks.QueuedPacket;
import app.listeners.ConfigCallbacks;
import app.message.DeviceMessage;
import app.message.MessageDecoder;
import app.message.MessageFactory;
import app.status.DeviceStatus;
import device.DeviceModel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseConnection {
    /** Handler message: arg1 = ConnectionState ordinal, arg2 = 1 for a demo transport. */
    public static final int MSG_STATE = 445;
    /** connectionState values. */
    public static final int IDLE = 1, CONNECTING = 2, CONNECTED = 3;
    /** Pause between packets while the write throttle is on. */
    public static final long THROTTLE_GAP = 50L;

    public final AtomicInteger connectionState = new AtomicInteger(IDLE);
    public final GrowableByteArray receiveBuffer = new GrowableByteArray(64);
    /** The message factory the decoder builds packets with. */
    public final MessageFactory decoderContext;
    /** The detector model: packet origin, and whether frames carry a checksum. */
    public volatile DeviceModel decodeOptions = DeviceModel.VALENTINE_ONE;
    public volatile ConnectionListener listener;
    public volatile ConnectionStateListener stateListener;
    public ConfigCallbacks configCallbacks;
    public Context context;
    public BluetoothDevice device;
    public boolean autoConnect;

    private final Handler handler = new Handler(Looper.getMainLooper(), this::onHandlerMessage);
    private final MessageRouter router;
    private final AlertBuffer alertBuffer = new AlertBuffer();
    private final List<DeviceMessage> unrouted = new ArrayList<>();
    private final ArrayDeque<QueuedPacket> outgoing = new ArrayDeque<>();
    private final Runnable pump = this::writePending;
    private volatile boolean normalOperation = true;
    private volatile boolean writeThrottle;

    /** timeout: how long a request waits for its reply. */
    public BaseConnection(ConnectionListener listener, MessageFactory factory, long timeout) {
        this.listener = listener;
        this.decoderContext = factory;
        this.router = new MessageRouter(listener, handler, timeout);
    }

    public abstract ConnectionType getType();

    // ---- state ----

    public Handler getHandler() { return handler; }

    public MessageRouter getMessageRouter() { return router; }

    public boolean isConnected() { return connectionState.get() == CONNECTED; }

    public boolean isConnecting() { return connectionState.get() == CONNECTING; }

    /** Whether packets can be written now. */
    public boolean isConnectionReady() { return isConnected(); }

    public boolean isReady() { return isConnectionReady(); }

    public boolean supportsDemo() { return false; }

    public void setDeviceModel(DeviceModel model) { decodeOptions = model; }

    public DeviceModel getClientType() { return decodeOptions; }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
        router.listener = listener;
    }

    public void setStateListener(ConnectionStateListener listener) { stateListener = listener; }

    public void setCallback(ConfigCallbacks callbacks) { configCallbacks = callbacks; }

    public void setDemoData(String data) { }

    /** Whether a dropped link should be reconnected by the system (LE autoConnect). */
    public void onStart(boolean autoConnect) { this.autoConnect = autoConnect; }

    public void reset() { setCallback(null); }

    public final void postState(ConnectionState state) {
        Message.obtain(handler, MSG_STATE, state.ordinal(), supportsDemo() ? 1 : 0).sendToTarget();
    }

    private boolean onHandlerMessage(Message msg) {
        if (msg.what != MSG_STATE) return false;
        ConnectionStateListener l = stateListener;
        if (l != null) l.onConnectionStateChanged(ConnectionState.values()[msg.arg1], msg.arg2 == 1);
        return true;
    }

    // ---- connect / disconnect ----

    /** Subclasses open the link; the base keeps the target. */
    public void onConnect(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    /** Moves an idle link to connecting and reports it; false when it is busy or has no device. */
    protected boolean beginConnecting(BluetoothDevice device) {
        if (device == null || !connectionState.compareAndSet(IDLE, CONNECTING)) return false;
        postState(ConnectionState.Connecting);
        return true;
    }

    public void onDisconnect(boolean force) { closeConnection(); }

    /** The link is up: ready for packets; a Bluetooth link reports its device's name. */
    public void startSession() {
        resetState(true);
        connectionState.set(CONNECTED);
        postState(ConnectionState.Connected);
        handler.post(pump);
        if (device != null) {
            String name = BluetoothSupport.getDisplayName(device);
            handler.post(() -> {
                ConfigCallbacks callbacks = configCallbacks;
                if (callbacks != null) callbacks.onDeviceNameChanged(name);
            });
        }
    }

    /** Closes on request: back to idle and normal operation (an upgrade ends with it), Disconnected. */
    public void closeConnection() {
        resetState(true);
        normalOperation = true;
        if (connectionState.getAndSet(IDLE) != IDLE) postState(ConnectionState.Disconnected);
    }

    /** The link dropped by itself: ConnectionLost when it was up, ConnectionFailed while connecting. */
    public void onLinkLost(DeviceStatus status) {
        resetState(true);
        int was = connectionState.getAndSet(IDLE);
        if (was == CONNECTED) postState(ConnectionState.ConnectionLost);
        else if (was == CONNECTING) postState(ConnectionState.ConnectionFailed);
    }

    /** Drops buffered input and unsent packets; full also ends the requests awaiting replies. */
    public void resetState(boolean full) {
        synchronized (receiveBuffer) {
            receiveBuffer.clear();
        }
        clearPending();
        if (full) router.clear("Disconnected");
    }

    // ---- outgoing ----

    /** Writes the bytes to the link; false when they could not be written. */
    public boolean sendBytes(byte[] data) { return false; }

    /** A request from the client layer; refused while the link is not in normal operation. */
    public void onMessage(QueuedPacket packet) {
        if (!normalOperation) fail(packet, "Busy");
        else enqueue(packet);
    }

    public void enqueue(QueuedPacket packet) { submit(packet, false); }

    public void sendRequest(QueuedPacket packet) { enqueue(packet); }

    /** Queues the packet for writing, ahead of the others when first is set. */
    public void submit(QueuedPacket packet, boolean first) {
        if (connectionState.get() == IDLE) {
            fail(packet, "Not connected");
            return;
        }
        synchronized (outgoing) {
            if (first) outgoing.addFirst(packet);
            else outgoing.addLast(packet);
        }
        handler.post(pump);
    }

    /** Drops the unsent packets; their requests report it on the handler's thread. */
    public void clearPending() {
        List<QueuedPacket> dropped;
        synchronized (outgoing) {
            dropped = new ArrayList<>(outgoing);
            outgoing.clear();
        }
        for (QueuedPacket packet : dropped) handler.post(() -> fail(packet, "Cancelled"));
    }

    public void setNormalOperation(boolean normal) { normalOperation = normal; }

    public boolean isNormalOperation() { return normalOperation; }

    public void setWriteThrottle(boolean throttle) { writeThrottle = throttle; }

    private void writePending() {
        handler.removeCallbacks(pump);
        while (isConnectionReady()) {
            QueuedPacket packet;
            synchronized (outgoing) {
                packet = outgoing.poll();
            }
            if (packet == null) return;
            if (!sendBytes(packet.packet.getBytes())) {
                fail(packet, "Write failed");
            } else if (packet.queue != null) {
                packet.queue.enqueue(packet);
                router.submit(packet.queue);
            }
            if (writeThrottle) {
                handler.postDelayed(pump, THROTTLE_GAP);
                return;
            }
        }
        // Not ready (a write in flight): the subclass posts the pump again when it is.
        synchronized (outgoing) {
            if (!outgoing.isEmpty() && isConnected()) handler.postDelayed(pump, THROTTLE_GAP);
        }
    }

    /** Posts the pump, for subclasses whose link became ready for the next write. */
    protected final void resumeWrites() { handler.post(pump); }

    private static void fail(QueuedPacket packet, String error) {
        if (packet.queue != null && packet.queue.errorListener != null) packet.queue.errorListener.onError(error);
    }

    // ---- incoming ----

    /** Bytes from the link: every complete frame is decoded and handled. */
    public boolean onData(byte[] data) {
        List<DeviceMessage> messages = new ArrayList<>();
        synchronized (receiveBuffer) {
            receiveBuffer.addAll(data);
            DeviceMessage message;
            while ((message = MessageDecoder.decode(decoderContext, receiveBuffer, decodeOptions)) != null) {
                messages.add(message);
            }
        }
        if (messages.isEmpty()) onUnparsedData(data);
        for (DeviceMessage message : messages) {
            if (!handleMessage(message)) dispatchMessage(message);
        }
        return true;
    }

    /** Bytes that completed no frame (yet). */
    public void onUnparsedData(byte[] data) { }

    /** Ids 0x31 and 0x43 (display status, alert records) are handled here; true when the packet was one. */
    public boolean handleMessage(DeviceMessage message) {
        if (message.getId() != 0x31 && message.getId() != 0x43) return false;
        handleInternalMessage(message);
        return true;
    }

    /** Hands the packet to a waiting request, or else to the listener. */
    public void dispatchMessage(DeviceMessage message) { router.dispatch(message, unrouted); }

    /** A display status goes to onStatus; alert records are collected into onBatch lists. */
    public void handleInternalMessage(DeviceMessage message) {
        ConnectionListener l = listener;
        if (l == null) return;
        if (message instanceof SpanField) {
            List alerts;
            synchronized (alertBuffer) {
                alerts = alertBuffer.collectAlerts(((SpanField) message).getSpan());
            }
            if (alerts != null) handler.post(() -> l.onBatch(alerts));
        } else if (message instanceof DeviceStatus) {
            handler.post(() -> l.onStatus((DeviceStatus) message));
        }
    }
}
