// Replacement for the device packet library's LE transport, written from its callers
// (UpgradeDevice): connects through BluetoothDevice.connectGatt, discovers the module's service,
// enables notifications on its device-to-client characteristic, writes packets in 20-byte blocks
// to its client-to-device characteristic and decodes the notified bytes. The two characteristic
// UUIDs are not in the code; they are chosen here, in the family of the upgrade UUIDs.
package app.demo;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import app.bluetooth.BluetoothSupport;
import app.bluetooth.ConnectionType;
import app.callbacks.ConnectionListener;
import app.message.MessageFactory;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;

@SuppressWarnings("MissingPermission")
public abstract class GattConnection extends BaseConnection {
    /** Device to client (notify). */
    public static final UUID IN_CHARACTERISTIC_UUID = UUID.fromString("92A0B2CE-9E05-11E2-AA59-F23C91AEC05E");
    /** Client to device (write). */
    public static final UUID OUT_CHARACTERISTIC_UUID = UUID.fromString("92A0B6D4-9E05-11E2-AA59-F23C91AEC05E");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final int BLOCK_SIZE = 20;
    public static final long DISCOVERY_TIMEOUT = 10000L;

    public BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic outCharacteristic;
    private final ArrayDeque<byte[]> blocks = new ArrayDeque<>();
    private boolean writing;
    private final Runnable discoveryTimeout = () -> onLinkLost(null);

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                getHandler().postDelayed(discoveryTimeout, DISCOVERY_TIMEOUT);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                synchronized (GattConnection.this) {
                    // A gatt this connection already closed reports nothing more.
                    if (gatt != bluetoothGatt) return;
                }
                closeGatt();
                onLinkLost(null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            GattConnection.this.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            onDescriptorWritten(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            GattConnection.this.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (blocks) {
                writing = false;
            }
            writeNextBlock();
        }
    };

    public GattConnection(ConnectionListener listener, MessageFactory factory, long timeout) {
        super(listener, factory, timeout);
    }

    @Override
    public ConnectionType getType() { return ConnectionType.LE; }

    @Override
    public void onConnect(Context context, BluetoothDevice device) {
        super.onConnect(context, device);
        if (!beginConnecting(device)) return;
        BluetoothGatt gatt = device.connectGatt(context, autoConnect, callback, BluetoothDevice.TRANSPORT_LE);
        synchronized (this) {
            bluetoothGatt = gatt;
        }
        if (gatt == null) onLinkLost(null);
    }

    public void cancelDiscoveryTimeout() { getHandler().removeCallbacks(discoveryTimeout); }

    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        cancelDiscoveryTimeout();
        if (status != BluetoothGatt.GATT_SUCCESS) failSetup();
        else continueSetup(gatt);
    }

    /** Finds the module's characteristics and turns on the notifications it replies through. */
    public void continueSetup(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(BluetoothSupport.SERVICE_UUID);
        BluetoothGattCharacteristic in = service == null ? null : service.getCharacteristic(IN_CHARACTERISTIC_UUID);
        BluetoothGattCharacteristic out = service == null ? null : service.getCharacteristic(OUT_CHARACTERISTIC_UUID);
        synchronized (blocks) {
            outCharacteristic = out;
        }
        if (in == null || out == null || !setNotifications(gatt, in, true)) failSetup();
    }

    public boolean setNotifications(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
        gatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
        if (descriptor == null) return false;
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    /** The notifications are on: the session starts. */
    public void onDescriptorWritten(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (!descriptor.getCharacteristic().getUuid().equals(IN_CHARACTERISTIC_UUID)) return;
        if (status == BluetoothGatt.GATT_SUCCESS) startSession();
        else failSetup();
    }

    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(IN_CHARACTERISTIC_UUID)) onData(characteristic.getValue());
    }

    @Override
    public boolean isConnectionReady() {
        synchronized (blocks) {
            return super.isConnectionReady() && !writing && blocks.isEmpty();
        }
    }

    /** Queues the frame in 20-byte blocks; they go out one GATT write at a time. */
    @Override
    public boolean sendBytes(byte[] data) {
        synchronized (blocks) {
            if (outCharacteristic == null) return false;
            for (int i = 0; i < data.length; i += BLOCK_SIZE) {
                blocks.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + BLOCK_SIZE)));
            }
        }
        writeNextBlock();
        return true;
    }

    /** Writes one block to the client-to-device characteristic. */
    public boolean writeBlock(byte[] data) {
        BluetoothGatt gatt;
        synchronized (this) {
            gatt = bluetoothGatt;
        }
        BluetoothGattCharacteristic out = outCharacteristic;
        if (gatt == null || out == null || data == null) return false;
        out.setValue(data);
        return gatt.writeCharacteristic(out);
    }

    private void writeNextBlock() {
        byte[] block;
        BluetoothGattCharacteristic out;
        synchronized (blocks) {
            if (writing || blocks.isEmpty()) {
                if (!writing) resumeWrites();
                return;
            }
            block = blocks.poll();
            out = outCharacteristic;
            writing = true;
        }
        BluetoothGatt gatt;
        synchronized (this) {
            gatt = bluetoothGatt;
        }
        if (out != null) out.setValue(block);
        if (gatt == null || out == null || !gatt.writeCharacteristic(out)) {
            synchronized (blocks) {
                writing = false;
                blocks.clear();
            }
        }
    }

    @Override
    public void resetState(boolean full) {
        super.resetState(full);
        synchronized (blocks) {
            blocks.clear();
            writing = false;
        }
    }

    private void failSetup() {
        closeGatt();
        onLinkLost(null);
    }

    private void closeGatt() {
        cancelDiscoveryTimeout();
        BluetoothGatt gatt;
        synchronized (this) {
            gatt = bluetoothGatt;
            bluetoothGatt = null;
        }
        synchronized (blocks) {
            outCharacteristic = null;
        }
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    @Override
    public void closeConnection() {
        closeGatt();
        super.closeConnection();
    }
}
