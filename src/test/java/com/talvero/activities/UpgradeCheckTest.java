/*
 * Exercises the firmware upgrade check and download against UpgradeServer, which offers the files
 * placed in a folder under the app's cache directory. Before each test the app is put online and
 * that folder and server are created. Afterwards the server is stopped, and when a test built a
 * DetectorStandIn, DeviceManager's connection is released and the detector shut down. The first
 * test connects a detector through DeviceManager and watches Home's banner as the folder's
 * contents change. The second drives UpgradeManager directly and deletes the file during the
 * download to provoke an error.
 */
package com.talvero.activities;

import static com.talvero.TestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.view.View;

import app.bluetooth.ConnectionType;
import app.upgrade.Device;
import app.upgrade.UpgradeManager;
import app.upgrade.UpgradeNow;
import app.upgrade.VrError;

import com.talvero.TestSupport;
import com.talvero.controllers.DeviceManager;

import detector.DetectorStandIn;

import device.DeviceModel;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import upgradeserver.UpgradeServer;

/** The upgrade check and download against the upgrade server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeCheckTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both tests copy the detector-standin.vri fixture into this folder to make the server offer
     * it.
     */
    private final File folder = new File(app.getCacheDir(), "server");
    private UpgradeServer server;
    private DetectorStandIn detector;

    @Before
    public void online() throws Exception {
        TestSupport.online(app);
        folder.mkdirs();
        server = new UpgradeServer(folder);
    }

    @After
    public void stop() {
        server.stop();
        // detector stays null in the test that never builds one, so the DeviceManager singleton is
        // left alone there.
        if (detector != null) {
            DeviceManager.instance.getConnection().release();
            detector.shutdown();
        }
    }

    /** Waits for the check to be answered (its time stored), then for Home to take the result. */
    private void awaitTheCheck(DeviceManager manager) throws InterruptedException {
        runUntil(() -> !manager.isUpgradeCheckDue(app));
        // Home's banner is read right after this wait, so any result still queued on the main
        // looper must run first.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theCheckShowsHomesBannerForTheDetectorOnlyWhenTheServerHoldsANewerFirmware() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        detector = new DetectorStandIn(app).putInRange();
        // Nulling the singleton makes getInstance build a manager that sees the granted
        // permissions, the enabled adapter and the detector in range.
        DeviceManager.instance = null;
        DeviceManager manager = DeviceManager.getInstance(app);
        manager.storeAndSetDevice(detector.getDevice(), ConnectionType.LE);
        HomeValentineActivity home = Robolectric.buildActivity(HomeValentineActivity.class).setup().get();
        // With the folder empty the check finds no firmware: the serial is already read from the
        // detector, yet the banner stays GONE.
        awaitTheCheck(manager); // the server holds nothing
        assertEquals(detector.serial, manager.getSerialNumber());
        assertEquals(View.GONE, home.mBanner.getVisibility());

        Files.copy(new File("stubs/host/upgradeserver/detector-standin.vri").toPath(), new File(folder, "detector-standin.vri").toPath());
        // Removing the stored check time makes the check due again without moving the clock.
        app.getSharedPreferences("ValentinePreferences", 0).edit().remove("SHARED_PREF_UPGRADE_CHECK_TIME_KEY").apply(); // a day on
        // Reconnecting sets off another check, this time with the firmware file in place.
        manager.reconnectIfConnected();
        awaitTheCheck(manager);

        assertEquals(View.VISIBLE, home.mBanner.getVisibility());
    }

    @Test
    public void aDownloadTheServerAnswersWith404ReportsItsError() throws Exception {
        File file = new File(folder, "detector-standin.vri");
        Files.copy(new File("stubs/host/upgradeserver/detector-standin.vri").toPath(), file.toPath());
        // Runnable::run runs each task at once on the calling thread.
        UpgradeManager manager = new UpgradeManager(app, Executors.newSingleThreadExecutor(), Runnable::run);
        CompletableFuture<VrError> error = new CompletableFuture<>();
        manager.setListener(new UpgradeManager.UpgradeListener() {
            @Override public void onUpgradeNeeded(String serialNumber, UpgradeNow upgradeNow) {}
            // The server named the file (type 24), then lost it before the download.
            @Override public void onProgress(String serialNumber, int progress) { file.delete(); }
            @Override public void onError(String serialNumber, VrError e) { error.complete(e); }
            @Override public void onCompleted(String serialNumber) {}
        });

        // The serial given here is the one isInProgress is asked about after the error.
        manager.startUpgradeNow(new Device("1234567890", new String[] {"V4.1036", "C1.0003", "F1.0001", "U1.0001"},
                DeviceModel.VALENTINE_ONE, false));

        // The wait is capped at 20 seconds, so a missing onError fails the test instead of hanging
        // it.
        assertEquals(404, error.get(20, TimeUnit.SECONDS).getErrorCode());
        assertFalse(manager.isInProgress("1234567890"));
        // The Upgrades folder under files storage must be absent or empty, so the failed download
        // leaves no file behind.
        assertTrue(new File(app.getFilesDir(), "Upgrades").list() == null || new File(app.getFilesDir(), "Upgrades").list().length == 0);
    }
}
