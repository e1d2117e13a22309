/*
 * Replays a text script of hex-encoded device packets as if they came from a connected device.
 * onConnect checks the connection state and the script, then starts a DemoRunner thread, which
 * decodes each packet line with MessageDecoder. For certain message ids the runner stores the
 * decoded reply in the public fields, maps and lists before routing it through the MessageRouter.
 * onMessage later answers requests from those stored replies and queues a request only when no
 * stored answer fits. setDemoData must supply the script before onConnect, and onDisconnect
 * interrupts the runner.
 */
package app.demo;

import app.callbacks.ConnectionListener;
import app.callbacks.QueuedPacket;
import app.callbacks.RequestQueue;
import app.callbacks.MessageRouter;

import app.listeners.ConfigCallbacks;
import app.bluetooth.ConnectionState;
import app.bluetooth.ConnectionType;

import device.DeviceModel;

import app.io.DebugLog;

import app.message.MessageFactory;
import app.message.DeviceMessage;
import app.message.MessageDecoder;

import app.alertdata.AddressField;
import app.alertdata.CStringField;
import app.alertdata.ParsedField;
import app.alertdata.FlagsField;
import app.alertdata.IntField;
import app.alertdata.RecordListField;
import app.alertdata.TextField;
import app.alertdata.UnsignedByteField;
import app.alertdata.VersionField;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class DemoConnection extends BaseConnection {
    /**
     * The five single-reply fields hold the latest decoded reply of ids 114, 18, 32, 99 and 116,
     * and answer requests 113, 17, 25, 98 and 115 in onMessage.
     */
    public FlagsField deviceInfo;
    public AddressField statusInfo;
    public IntField feedInfo;
    public VersionField alertInfo;
    public UnsignedByteField settingsInfo;
    /**
     * Script text read by DemoRunner; every line, including the last, must end with "\n".
     */
    public String demoData;
    public Thread runnerThread;
    public ConfigCallbacks callback;
    /**
     * When true, the runner starts again from the first line after the last one; when false, it
     * stops there.
     */
    public boolean looping = true;
    /**
     * Passed to every MessageRouter.dispatch call made by the runner.
     */
    public final List<DeviceMessage> outbox = new ArrayList<>();
    /**
     * Keyed by the source device of id 2 replies and looked up by the target device of id 1
     * requests; alertMap does the same for ids 4 and 3.
     */
    public HashMap statusMap = new HashMap<>();
    public HashMap alertMap = new HashMap<>();
    /**
     * Hold at most two id 35 replies and six id 23 replies; later replies of those ids are routed
     * but not stored.
     */
    public List twoEntries = new ArrayList<>();
    public List sixEntries = new ArrayList<>();

    public DemoConnection(ConnectionListener connectionListener, MessageFactory connectionParams, long timeout) {
        super(connectionListener, connectionParams, timeout);
    }

    @Override
    public void onConnect(Context context, BluetoothDevice bluetoothDevice) {
        super.onConnect(context, bluetoothDevice);
        // A runner thread is started only from IDLE or another state outside CONNECTING and
        // CONNECTED, so repeated connect calls while CONNECTING or CONNECTED never start a second
        // runner.
        if (connectionState.get() == CONNECTING || connectionState.get() == CONNECTED) {
            return;
        }

        if (demoData == null) {
            DebugLog.logDebug("V1cDemoWrpr", "An invalid demo data type was passed into. Only string types are supported");
            // Without a script there is nothing to play, so the state drops to IDLE and a
            // failed-connection message (MSG_STATE) is sent instead of starting the runner.
            connectionState.set(IDLE);
            Message.obtain(getHandler(), MSG_STATE, ConnectionState.ConnectionFailed.ordinal(), 1).sendToTarget();
            return;
        }
        // The state becomes CONNECTING before the runner starts, so another onConnect arriving
        // meanwhile returns at the check above.
        connectionState.set(CONNECTING);
        Message.obtain(getHandler(), MSG_STATE, ConnectionState.Connecting.ordinal(), 1).sendToTarget();
        runnerThread = new Thread(new DemoRunner());
        runnerThread.start();
    }

    @Override
    public void onStart(boolean enabled) { }

    @Override
    public boolean supportsDemo() {
        return true;
    }

    @Override
    public void onDisconnect(boolean force) {
        // The runner checks its interrupt flag after each line, and an interrupt during its sleep
        // ends it through the catch.
        if (runnerThread != null) {
            runnerThread.interrupt();
        }
        closeConnection();
    }

    @Override
    public boolean onData(byte[] data) {
        return true;
    }

    @Override
    public void onMessage(QueuedPacket queuedPacket) {
        DeviceMessage deviceMessage = queuedPacket.packet;
        RequestQueue requestQueue = queuedPacket.queue;
        // Without a queue there is neither a filter to answer through nor a queue to add to, so
        // the request is dropped.
        if (requestQueue == null) {
            return;
        }

        // Answer from the replies recorded by the demo where possible, otherwise queue the request
        switch (deviceMessage.getId()) {
            // Example: an id 2 reply from device X is stored under X, and an id 1 request
            // targeting X is then answered with it without reaching the router.
            case 1:
                DeviceModel statusKey = deviceMessage.getTargetDevice();
                CStringField cStringField = (CStringField) statusMap.get(statusKey);
                if (cStringField != null) {
                    if (requestQueue.filter != null) {
                        requestQueue.filter.accept(cStringField);
                    }
                    return;
                }
                break;

            case 3:
                DeviceModel alertKey = deviceMessage.getTargetDevice();
                TextField textField = (TextField) alertMap.get(alertKey);
                if (textField != null) {
                    if (requestQueue.filter != null) {
                        requestQueue.filter.accept(textField);
                    }
                    return;
                }
                break;

            case 17:
                // The stored id 18 reply is used only for requests that report themselves
                // cacheable; others are queued.
                if (statusInfo == null || !deviceMessage.isCacheable()) {
                    break;
                } else {
                    if (requestQueue.filter != null) {
                        requestQueue.filter.accept(statusInfo);
                    }
                    return;
                }

            case 22:
            case 24:
                // Every stored id 23 reply is delivered, but the request is settled only once all
                // six are stored. With four stored, four replies are delivered and the request is
                // still queued.
                for (int i = 0; i < sixEntries.size(); i++) {
                    if (requestQueue.filter != null) {
                        requestQueue.filter.accept((DeviceMessage) sixEntries.get(i));
                    }
                }
                if (sixEntries.size() == 6) {
                    return;
                }

                break;

            case 25:
                if (feedInfo != null) {
                    if (requestQueue.filter != null) {
                        requestQueue.filter.accept(feedInfo);
                    }
                    return;
                }
                break;

            case 34:
                // Same as the six-entry case: partial lists are delivered, and the request is
                // queued unless both entries are present.
                for (int i = 0; i < twoEntries.size(); i++) {
                    if (requestQueue.filter != null) {
                        requestQueue.filter.accept((DeviceMessage) twoEntries.get(i));
                    }
                }
                if (twoEntries.size() == 2) {
                    return;
                }

                break;

            case 98:
                if (alertInfo != null) {
                    if (requestQueue.filter != null) {
                        requestQueue.filter.accept(alertInfo);
                    }
                    return;
                }
                break;

            case 113:
                if (deviceInfo != null) {
                    if (requestQueue.filter != null) {
                        requestQueue.filter.accept(deviceInfo);
                    }
                    return;
                }
                break;

            case 115:
                if (settingsInfo != null) {
                    if (requestQueue.filter != null) {
                        requestQueue.filter.accept(settingsInfo);
                    }
                    return;
                }
                break;
        }

        // Reached only when no stored reply settled the request.
        requestQueue.enqueue(queuedPacket);
        getMessageRouter().submit(requestQueue);
    }

    @Override
    public void reset() {
        // Only the callback is cleared; stored replies and the script are kept.
        setCallback(null);
    }

    @Override
    public void setCallback(ConfigCallbacks configCallbacks) {
        synchronized (this) {
            this.callback = configCallbacks;
        }
    }

    @Override
    public ConnectionType getType() {
        return ConnectionType.Demo;
    }

    @Override
    public void setDemoData(String data) {
        String current = demoData;
        // Strings are compared by reference, so any other String object replaces the script.
        if (current == null || current != data) {
            demoData = data;
        }
    }

    public class DemoRunner implements Runnable {
        public DemoRunner() { }

        // Parses a line of space separated two-digit hex values
        public final byte[] hexToBytes(String line) {
            String[] tokens = line.split(" ");
            byte[] bytes = new byte[tokens.length];
            for (int i = 0; i < tokens.length; i++) {
                int digit = Character.digit(tokens[i].charAt(0), 16);
                int digit2 = Character.digit(tokens[i].charAt(1), 16);
                bytes[i] = (byte) (((byte) ((digit << 4) + digit2)) & 255);
            }
            return bytes;
        }

        public final void postStatus(final String status) {
            // Status text is dropped unless connected; otherwise it is delivered on the handler's
            // thread.
            if (!isConnected()) {
                return;
            }
            getHandler().post(() -> {
                synchronized (this) {
                    if (callback != null) {
                        callback.onDeviceNameChanged(status);
                    }
                }
            });
        }

        public final void dispatchMessage(DeviceMessage deviceMessage) {
            if (!isConnected()) {
                return;
            }

            int id = deviceMessage.getId();
            // Ids 49 and 67 go to handleInternalMessage and are neither stored nor routed.
            if (id == 49 || id == 67) {
                handleInternalMessage(deviceMessage);
                return;
            }
            MessageRouter messageRouter = getMessageRouter();
            // Each listed id stores the reply where onMessage looks for it, then routes it; ids
            // not listed here are neither stored nor routed.
            switch (id) {
                case 2:
                    statusMap.put(deviceMessage.getSourceDevice(), (CStringField) deviceMessage);
                    messageRouter.dispatch(deviceMessage, outbox);
                    break;
                case 4:
                    alertMap.put(deviceMessage.getSourceDevice(), (TextField) deviceMessage);
                    messageRouter.dispatch(deviceMessage, outbox);
                    break;
                case 18:
                    statusInfo = (AddressField) deviceMessage;
                    messageRouter.dispatch(deviceMessage, outbox);
                    break;
                case 23:
                    if (sixEntries.size() < 6) {
                        sixEntries.add((ParsedField) deviceMessage);
                    }
                    messageRouter.dispatch(deviceMessage, outbox);
                    break;
                case 32:
                    feedInfo = (IntField) deviceMessage;
                    messageRouter.dispatch(deviceMessage, outbox);
                    break;
                case 35:
                    if (twoEntries.size() < 2) {
                        twoEntries.add((RecordListField) deviceMessage);
                    }
                    messageRouter.dispatch(deviceMessage, outbox);
                    break;
                case 99:
                    alertInfo = (VersionField) deviceMessage;
                    messageRouter.dispatch(deviceMessage, outbox);
                    break;
                case 114:
                    deviceInfo = (FlagsField) deviceMessage;
                    messageRouter.dispatch(deviceMessage, outbox);
                    break;
                case 116:
                    settingsInfo = (UnsignedByteField) deviceMessage;
                    messageRouter.dispatch(deviceMessage, outbox);
                    break;
            }
        }

        // Plays the demo script line by line: "//" lines are skipped, "<...:text>" lines
        // post a status text, every other line is a packet written as hex bytes.
        @Override
        public void run() {
            try {
                // The model is set and the session started before the first packet is decoded.
                setDeviceModel(DeviceModel.VALENTINE_ONE);
                startSession();
                int i = 0;
                boolean running = true;
                do {
                    // The text up to the next "\n" is one line. Every line must have at least two
                    // characters, because its first two are taken as the prefix.
                    int indexOf = demoData.indexOf("\n", i);
                    String line = demoData.substring(i, indexOf);
                    i = indexOf + 1;
                    String prefix = line.substring(0, 2);
                    if (!prefix.equals("//")) {
                        if (prefix.charAt(0) == '<') {
                            // The status is the text between the first ':' and the first '>', so
                            // "<s:Hello>" posts "Hello".
                            postStatus(line.substring(line.indexOf(":") + 1, line.indexOf(">")));
                        } else {
                            byte[] bytes = hexToBytes(line);
                            // Bytes are added to receiveBuffer before decoding, and a null result
                            // dispatches nothing.
                            receiveBuffer.addAll(bytes);
                            DeviceMessage message = MessageDecoder.decode(decoderContext, receiveBuffer, DeviceModel.VALENTINE_ONE);
                            if (message != null) {
                                dispatchMessage(message);
                            }
                            // Only packet lines pause, 68 ms each, which sets the playback pace;
                            // comment and status lines run without delay.
                            Thread.sleep(68L);
                        }
                    }
                    // i equals the length only after a line ending in the final "\n", which marks
                    // the end of the script.
                    if (i == demoData.length()) {
                        if (looping) {
                            i = 0;
                        } else {
                            running = false;
                        }
                    }
                } while (running && !Thread.currentThread().isInterrupted());
            } catch (InterruptedException ignored) {
            }
        }
    }
}
