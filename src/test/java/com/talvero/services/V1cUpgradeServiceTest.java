/*
 * Drives an upgrade end to end under Robolectric. The upgrade screen finds an upgrade on a local
 * UpgradeServer for the connected detector and downloads it. The started V1cUpgradeService then
 * installs it and broadcasts the result. Robolectric only records started services, so the test
 * takes the start intent and runs the service itself. The assertions check the detector, the
 * stored upgrade file and preferences, and the report the server received. They also check that,
 * once the service is destroyed, the DeviceManager reads the detector again.
 */
package com.talvero.services;

import static com.talvero.TestSupport.online;
import static com.talvero.TestSupport.runUntil;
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
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.bluetooth.ConnectionType;
import app.progress.ProgressItem;
import app.upgrade.UpgradeUtils;

import com.talvero.activities.UpgradeActivity;
import com.talvero.controllers.DeviceManager;

import detector.DetectorStandIn;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import upgradeserver.UpgradeServer;

@RunWith(RobolectricTestRunner.class)
public class V1cUpgradeServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DetectorStandIn detector;
    private UpgradeServer server;

    /**
     * Runs after each test, even a failing one, so the detector and server never outlive it.
     * Either may still be null if the test failed before creating it.
     */
    @After
    public void stop() {
        if (detector != null) detector.shutdown();
        if (server != null) server.stop();
    }

    @Test
    public void theUpgradeScreenDownloadsTheUpgradeAndTheServiceInstallsItAndReportsIt() throws Exception {
        online(app);
        server = new UpgradeServer(new File("stubs/host/upgradeserver")); // V4.1037
        // Robolectric denies permissions that were not granted, so these are granted before the
        // manager can scan or connect.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        // Clearing the static instance makes getInstance build a manager on this test's
        // application instead of reusing one left in the static field by another test.
        DeviceManager.instance = null;
        DeviceManager manager = DeviceManager.getInstance(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        detector = new DetectorStandIn(app).putInRange(); // at V4.1036
        manager.storeAndSetDevice(detector.getDevice(), ConnectionType.LE);
        List<Intent> results = new ArrayList<>();
        // The receiver is registered before anything starts, so the service's result broadcast is
        // captured. The results list stays empty until then, and the later runUntil polls it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { results.add(intent); }
        }, new IntentFilter("com.talvero.services.UPGRADE_ACTION_UPDATE"));

        UpgradeActivity screen = Robolectric.buildActivity(UpgradeActivity.class).setup().get(); // connects over LE, checks
        runUntil(() -> manager.hasUpgradeFor(detector.serial));
        ProgressItem row = screen.upgradeViewModel.getDevices().getValue().get(0);
        assertEquals("Upgrade available: Detector stand-in (V4.1037)", row.getSubtitle());
        // Tapping the row starts the download. The row's subtitle changes to the ready-to-install
        // text once the file is stored.
        screen.upgradeViewModel.onItemClick(null, row, 0);
        runUntil(() -> "Ready to install: Detector stand-in (V4.1037)".equals(row.getSubtitle()));
        // The expected name holds the serial, then the version without its dot (V4.1037 becomes
        // V41037), then the device name.
        String file = UpgradeUtils.findUpgradeFileName(app, detector.serial);
        assertEquals("1234567890_V41037_Detector stand-in.vri", file);

        screen.startUpgrade(file);
        // Robolectric records each started service's intent instead of running the service, so the
        // start intent is taken from that record.
        Intent start = shadowOf(app).getNextStartedService();
        while (start.getAction() == null) start = shadowOf(app).getNextStartedService(); // the screen's bind comes first
        // create() then startCommand(0, 1) run onCreate and onStartCommand with no flags and start
        // id 1, as the system would.
        ServiceController<V1cUpgradeService> service = Robolectric.buildService(V1cUpgradeService.class, start).create().startCommand(0, 1);
        runUntil(() -> !results.isEmpty());

        // The image went into the idle V slot, which is now the enabled one; the detector rebooted with it.
        assertEquals("V4.1037", detector.version);
        assertEquals(0, detector.headerSlots[0][0]);
        assertEquals(file, results.get(0).getStringExtra("com.talvero.upgrades.EXTRA_UPGRADE_FILE_NAME"));
        // After installing, the downloaded file has been removed from files/Upgrades.
        assertFalse(new File(new File(app.getFilesDir(), "Upgrades"), file).exists());
        assertFalse(UpgradeUtils.hasPreference(app, "1234567890"));
        assertEquals("V4.1037", UpgradeUtils.findDeviceInfo(app, "1234567890").versions[0]);
        Map<String, String> report = server.completed.get(0); // type 27
        assertEquals(detector.serial + " V4.1037", report.get("sn") + " " + report.get("v1"));

        // Destroyed once stopped, as Android does, the service hands the link back: the detector is read again.
        service.destroy();
        // The main looper is paused, so its clock is moved on by 1250 ms to run any task posted
        // with a delay up to that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1250));
        runUntil(() -> detector.serial.equals(manager.getSerialNumber()));
        assertEquals(detector.serial, manager.getSerialNumber());
        assertEquals("Installed: Detector stand-in (V4.1037)", row.getSubtitle());
    }
}
