// Replacement for the device packet library's device scanner, written from its callers:
// LE scans through BluetoothLeScanner, classic (SPP) scans through adapter discovery.
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("MissingPermission")
public class BluetoothScanner {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothConnectListener listener;
    private int scanMode = ScanSettings.SCAN_MODE_LOW_POWER;
    private long scanTimeout;
    private String address;
    private BluetoothLeScanner leScanner;
    private boolean receiverRegistered;

    private final Runnable timeoutTask = () -> {
        stopScan();
        BluetoothConnectListener l = listener;
        if (l != null) l.onScanStopped(this);
    };

    private final ScanCallback leCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            found(result.getDevice(), ConnectionType.LE, result.getRssi());
        }
    };

    private final BroadcastReceiver sppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) return;
            found(device, ConnectionType.SPP, intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
        }
    };

    public BluetoothScanner(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setScanMode(int mode) { scanMode = mode; }

    /** 0 scans until stopScan. */
    public void setScanTimeout(long millis) { scanTimeout = millis; }

    public void setListener(BluetoothConnectListener listener) { this.listener = listener; }

    public void startScan(ConnectionType type) {
        startScan(null, type);
    }

    /** Reports only the device with the given address when it is not null. */
    public boolean startScan(String address, ConnectionType type) {
        stopScan();
        this.address = address;
        BluetoothAdapter adapter = BluetoothSupport.getAdapter(context);
        if (adapter == null || !adapter.isEnabled()) return false;
        if (type == ConnectionType.LE) {
            leScanner = adapter.getBluetoothLeScanner();
            if (leScanner == null) return false;
            // No filter list (null) reports every advertiser, on a phone and under Robolectric alike.
            List<ScanFilter> filters = address == null ? null
                    : Collections.singletonList(new ScanFilter.Builder().setDeviceAddress(address).build());
            leScanner.startScan(filters, new ScanSettings.Builder().setScanMode(scanMode).build(), leCallback);
        } else if (type == ConnectionType.SPP) {
            context.registerReceiver(sppReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            receiverRegistered = true;
            adapter.startDiscovery();
        } else {
            return false;
        }
        if (scanTimeout > 0) handler.postDelayed(timeoutTask, scanTimeout);
        return true;
    }

    public void stopScan() {
        handler.removeCallbacks(timeoutTask);
        if (leScanner != null) {
            leScanner.stopScan(leCallback);
            leScanner = null;
        }
        if (receiverRegistered) {
            receiverRegistered = false;
            context.unregisterReceiver(sppReceiver);
            BluetoothAdapter adapter = BluetoothSupport.getAdapter(context);
            if (adapter != null) adapter.cancelDiscovery();
        }
    }

    // The upgrade service's names for the members above.
    public void setMode(int mode) { setScanMode(mode); }

    public void setTimeout(int millis) { setScanTimeout(millis); }

    public void setCallback(BluetoothConnectListener listener) { setListener(listener); }

    public void stop() { stopScan(); }

    private void found(BluetoothDevice device, ConnectionType type, int rssi) {
        if (address != null && !address.equalsIgnoreCase(device.getAddress())) return;
        handler.post(() -> {
            BluetoothConnectListener l = listener;
            if (l != null) l.onDeviceFound(this, device, type, rssi);
        });
    }
}
