// Replacement for the device packet library's classic (SPP) transport, written from its callers
// (IdleDevice): an RFCOMM socket to the serial-port service; a reader thread feeds the received
// bytes to the decoder, packets are written to the socket's output stream.
package app.demo;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import app.bluetooth.ConnectionType;
import app.callbacks.ConnectionListener;
import app.message.MessageFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

@SuppressWarnings("MissingPermission")
public abstract class SimpleConnection extends BaseConnection {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket socket;
    private OutputStream output;
    private Thread reader;

    public SimpleConnection(ConnectionListener listener, MessageFactory factory, long timeout) {
        super(listener, factory, timeout);
    }

    @Override
    public ConnectionType getType() { return ConnectionType.SPP; }

    @Override
    public void onConnect(Context context, BluetoothDevice device) {
        super.onConnect(context, device);
        if (!beginConnecting(device)) return;
        reader = new Thread(() -> run(device), "SppReader");
        reader.start();
    }

    private void run(BluetoothDevice device) {
        BluetoothSocket s = null;
        try {
            s = device.createRfcommSocketToServiceRecord(SPP_UUID);
            synchronized (this) {
                socket = s;
            }
            s.connect();
            InputStream input = s.getInputStream();
            synchronized (this) {
                if (socket != s) return;
                output = s.getOutputStream();
            }
            startSession();
            byte[] buffer = new byte[256];
            int n;
            while ((n = input.read(buffer)) > 0) {
                onData(Arrays.copyOf(buffer, n));
            }
        } catch (IOException ignored) {
            // The link is gone; reported below.
        }
        synchronized (this) {
            // A socket closeConnection already dropped reports nothing more.
            if (socket != s) return;
        }
        closeSocket();
        onLinkLost(null);
    }

    @Override
    public boolean sendBytes(byte[] data) {
        OutputStream out;
        synchronized (this) {
            out = output;
        }
        if (out == null) return false;
        try {
            out.write(data);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void closeSocket() {
        BluetoothSocket s;
        synchronized (this) {
            s = socket;
            socket = null;
            output = null;
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void closeConnection() {
        closeSocket();
        super.closeConnection();
    }
}
