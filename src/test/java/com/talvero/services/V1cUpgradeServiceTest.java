package com.talvero.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.bluetooth.BluetoothSupport;
import app.bluetooth.ConnectionType;
import app.upgrade.UpgradeUtils;

import com.talvero.activities.UpgradeActivity;
import com.talvero.controllers.DeviceManager;

import detector.DetectorStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class V1cUpgradeServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DetectorStandIn detector;

    @After
    public void stop() {
        if (detector != null) detector.shutdown();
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
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        detector = new DetectorStandIn(app).putInRange(); // at V4.1036
        manager.storeAndSetDevice(detector.getDevice(), ConnectionType.LE);
        List<Intent> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { results.add(intent); }
        }, new IntentFilter("com.talvero.services.UPGRADE_ACTION_UPDATE"));

        UpgradeActivity screen = Robolectric.buildActivity(UpgradeActivity.class).setup().get(); // connects over LE
        for (int i = 0; i < 500 && !manager.isConnectedToDevice(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        screen.startUpgrade(file);
        Intent start = shadowOf(app).getNextStartedService();
        while (start.getAction() == null) start = shadowOf(app).getNextStartedService(); // the screen's bind comes first
        Robolectric.buildService(V1cUpgradeService.class, start).create().startCommand(0, 1);
        for (int i = 0; i < 1000 && results.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        // The image went into the idle V slot, which is now the enabled one; the detector rebooted with it.
        assertEquals("V4.1037", detector.version);
        byte[] slot = detector.headerSlots[4];
        assertEquals("V4.1037 5 " + BluetoothSupport.checksum("IMAGE".getBytes()), new String(slot, 1, 7) + " " + slot[10] + " " + slot[11]);
        assertEquals(0, detector.headerSlots[0][0]);
        assertEquals(file, results.get(0).getStringExtra("com.talvero.upgrades.EXTRA_UPGRADE_FILE_NAME"));
        assertFalse(new File(new File(app.getFilesDir(), "Upgrades"), file).exists());
        assertFalse(UpgradeUtils.hasPreference(app, "1234567890"));
        assertEquals("V4.1037", UpgradeUtils.findDeviceInfo(app, "1234567890").versions[0]);
    }
}
