// Replacement for the device packet library's Bluetooth helpers, written from their callers.
// SERVICE_UUID is the connection module's LE service; its value is not in the code, so one is
// chosen here and the transports and tests use this constant.
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.UUID;

public abstract class BluetoothSupport {
    public static final UUID SERVICE_UUID = UUID.fromString("92A0AFF4-9E05-11E2-AA59-F23C91AEC05E");

    public static BluetoothAdapter getAdapter(Context ctx) {
        BluetoothManager manager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }

    public static boolean isSupported(Context ctx) {
        return getAdapter(ctx) != null;
    }

    public static boolean isLeSupported(Context ctx) {
        return isSupported(ctx) && ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @SuppressWarnings("MissingPermission")
    public static String getDisplayName(BluetoothDevice device) {
        if (device == null) return "";
        String name = device.getName();
        return name != null && !name.isEmpty() ? name : device.getAddress();
    }

    /** 8-bit wrapping sum of the bytes. */
    public static byte checksum(byte[] data) {
        int sum = 0;
        for (byte b : data) sum += b;
        return (byte) sum;
    }

    public static <T> T checkNotNull(T value, String message) {
        if (value == null) throw new NullPointerException(message);
        return value;
    }
}
