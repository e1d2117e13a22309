package com.talvero.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.bluetooth.ConnectionState;
import app.bluetooth.ConnectionType;
import app.device.Link;
import app.listeners.SlotCallback;
import app.slots.CodeSlot;
import app.upgrade.UpgradeUtils;
import esp.upgrade.ESPUpgradeListener;

import com.talvero.activities.UpgradeActivity;
import com.talvero.controllers.DeviceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class V1cUpgradeServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<String> written = new ArrayList<>();
    private String version = "V4.1036";
    private boolean connected = true;
    private ESPUpgradeListener upgrade;

    /** Eight header slots: the detector's firmware enabled in the first of its pair, C/F/U as shipped. */
    private CodeSlot[] slots() {
        String[] values = {version, "C1.0003", "F1.0001", "U1.0001"};
        CodeSlot[] slots = new CodeSlot[8];
        for (int i = 0; i < 8; i++) {
            byte[] data = new byte[12];
            data[0] = (byte) (i < 4 ? 0xFF : 0);
            System.arraycopy(values[i % 4].getBytes(), 0, data, 1, 7);
            slots[i] = new CodeSlot(data);
        }
        return slots;
    }

    /** The detector over LE: it grants the bus, takes the image, reboots on 'DevP' and comes back with it. */
    private Link detector(DeviceManager manager) {
        return (Link) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Link.class}, (proxy, m, a) -> {
            switch (m.getName()) {
                case "isReady": case "isConnected": return connected;
                case "getConnectionType": return ConnectionType.LE;
                case "setListener": upgrade = (ESPUpgradeListener) a[0]; return null;
                case "requestHeaders":
                    CodeSlot[] now = slots();
                    main.post(() -> ((SlotCallback<CodeSlot[]>) a[1]).onSlots(now, null));
                    return true;
                case "setModel": main.post(() -> upgrade.onCancel()); return null;
                case "sendHeaders": written.add("header " + new String((byte[]) a[0], 1, 7)); main.post(() -> upgrade.onComplete()); return null;
                case "sendUpgradeData":
                    written.add("data " + new String((byte[]) a[0]));
                    main.post(() -> { upgrade.onProgress(1f); upgrade.onFlagsChanged((byte) 0); });
                    return null;
                case "sendCommand": version = (String) a[0]; main.post(() -> upgrade.getDeviceCount()); return null;
                case "shutdown": connected = false; main.post(() -> manager.onConnectionStateChanged(ConnectionState.Disconnected, false)); return null;
                case "connect": connected = true; main.post(() -> manager.onConnectionStateChanged(ConnectionState.Connected, false)); return true;
                case "equals": return proxy == a[0];
                case "hashCode": return System.identityHashCode(proxy);
            }
            Class<?> type = m.getReturnType();
            return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : type == double.class ? (Object) 0d : null;
        });
    }

    /** A .vri file of format v1.0001 with one detector image. */
    private void writeUpgradeFile(String name) throws Exception {
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        byte[] image = "IMAGE".getBytes();
        records.write("V4.1037".getBytes());
        records.write(new byte[] {0, 0, 0, (byte) image.length});
        records.write(image);
        int sum = 0;
        for (byte b : records.toByteArray()) sum += b & 0xFF;
        byte[] header = Base64.encode("upgrade".getBytes(), Base64.NO_WRAP);
        File dir = new File(app.getFilesDir(), "Upgrades");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(header.length);
            out.write(header);
            out.write("v1.0001".getBytes());
            out.write(new byte[] {1, 1, (byte) (sum >> 8), (byte) sum});
            out.write(records.toByteArray());
        }
    }

    @Test
    public void theUpgradeScreenStartsTheServiceThatWritesTheImageAndChecksTheNewVersion() throws Exception {
        String file = "1234567890_41037_unit.vri";
        writeUpgradeFile(file);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        // Offline, so the service reports the finished upgrade to no server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        DeviceManager.instance = null;
        DeviceManager manager = DeviceManager.getInstance(app);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        manager.connection = detector(manager);
        manager.storeAndSetDevice(adapter.getRemoteDevice("00:11:22:33:44:55"), ConnectionType.LE);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), null, -40, 0));
        List<Intent> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { results.add(intent); }
        }, new IntentFilter("com.talvero.services.UPGRADE_ACTION_UPDATE"));

        UpgradeActivity screen = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        screen.startUpgrade(file);
        Intent start = shadowOf(app).getNextStartedService();
        while (start.getAction() == null) start = shadowOf(app).getNextStartedService(); // the screen's bind comes first
        Robolectric.buildService(V1cUpgradeService.class, start).create().startCommand(0, 1);
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        assertEquals(List.of("header V4.1037", "data IMAGE"), written);
        assertEquals("V4.1037", version);
        assertEquals(file, results.get(0).getStringExtra("com.talvero.upgrades.EXTRA_UPGRADE_FILE_NAME"));
        assertFalse(new File(new File(app.getFilesDir(), "Upgrades"), file).exists());
        assertFalse(UpgradeUtils.hasPreference(app, "1234567890"));
        assertEquals("V4.1037", UpgradeUtils.findDeviceInfo(app, "1234567890").versions[0]);
    }
}
