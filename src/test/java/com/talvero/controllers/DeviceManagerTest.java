/*
 * Robolectric tests of DeviceManager, each starting from a fresh singleton. A reflective Listener
 * proxy records every callback's method name followed by its arguments in one ordered events list.
 * Tests either run the built-in demo mode or connect a DetectorStandIn over LE or SPP. They then
 * poll with await until the events, the scanner list or the detector's fields reach the expected
 * state. Some tests also drive real screens: Home for eSAVVY and background mode, and Settings for
 * the volume dialog. In those tests the simulated location and the main looper's clock are moved
 * by hand. After each test the connection is released and any detector is shut down.
 */
package com.talvero.controllers;

import static com.talvero.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.alerts3.AlertSettings;
import app.alerts3.DeviceScanner;
import app.alerts3.EsavvySettings;
import app.bluetooth.ConnectionState;
import app.bluetooth.ConnectionType;
import app.device.LinkConnection;
import app.dialogs.AudioAdjusterDialog;
import app.profile.Profile;
import app.radar.model.Band;
import app.status.DeviceStatus;

import com.talvero.R;
import com.talvero.activities.HomeValentineActivity;
import com.talvero.activities.SettingsActivity;
import com.talvero.services.V1cBackgroundService;

import detector.DetectorStandIn;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Names and arguments are interleaved, so an event's argument is read at the index just after
     * its name, as connected + 1 does below.
     */
    private final List<Object> events = new ArrayList<>();
    /**
     * wantsUi returns this value. Tests set it to false when no screen is meant to read the
     * detector, which leaves the read to DeviceManager on Connected.
     */
    private boolean wantsUi = true;
    /**
     * The dynamic proxy answers every Listener call without a concrete class. wantsUi, isSilent,
     * onCommand, equals and hashCode are answered directly and never recorded. equals and hashCode
     * work by identity, so the proxy equals only itself. Every other method is recorded and
     * returns null.
     */
    private final DeviceManager.Listener ui = (DeviceManager.Listener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {DeviceManager.Listener.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "wantsUi": return wantsUi;
                    case "isSilent": case "onCommand": return false;
                    case "equals": return proxy == args[0];
                    case "hashCode": return System.identityHashCode(proxy);
                }
                events.add(method.getName());
                // A call with no parameters passes args as null, so only the method name is
                // recorded.
                if (args != null) events.addAll(java.util.Arrays.asList(args));
                return null;
            });
    private DeviceManager manager;
    private DetectorStandIn detector;

    @Before
    public void fresh() {
        // Both static instances are cleared so getInstance builds a new manager, and no connection
        // or listener survives from the previous test.
        DeviceManager.instance = null;
        ProfileRegistry.instance = null;
        manager = DeviceManager.getInstance(context);
    }

    @After
    public void stop() {
        // This runs in demo tests too, where no detector was made.
        manager.getConnection().release();
        if (detector != null) detector.shutdown();
    }

    /** The detector stand-in in range, stored and connected the way the app connects a chosen device. */
    private void connectDetector(ConnectionType type) throws InterruptedException {
        // The three permissions and an enabled adapter are set before storeAndSetDevice.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        detector = new DetectorStandIn(context).putInRange();
        manager.storeAndSetDevice(detector.getDevice(), type);
        manager.attachListener(ui);
        // The helper returns only once the listener has recorded Connected, so callers start from
        // a connected detector.
        await(() -> events.contains(ConnectionState.Connected));
    }

    @Test
    public void demoModePlaysTheScriptToListeners() throws Exception {
        manager.attachListener(ui);

        Set<Band> bands = new HashSet<>();
        // Polls the scanner until alerts of at least two distinct bands have appeared, since one
        // snapshot of the demo alerts may hold only one band.
        await(() -> {
            DeviceScanner list = manager.getDeviceList();
            for (int i = 0; i < list.size(); i++) bands.add(list.getAlert(i).getBand());
            return bands.size() >= 2;
        });
        // Connected must be followed by the argument true, come after Connecting, and precede a
        // later onDeviceListChanged.
        int connected = events.indexOf(ConnectionState.Connected);
        assertEquals(true, events.get(connected + 1));
        assertTrue(events.indexOf(ConnectionState.Connecting) < connected);
        // lastIndexOf + 1 reads the argument of the most recent onStatusChanged, which must be a
        // DeviceStatus.
        assertTrue(events.get(events.lastIndexOf("onStatusChanged") + 1) instanceof DeviceStatus);
        assertTrue(events.lastIndexOf("onDeviceListChanged") > connected);
        assertTrue(bands.contains(Band.Ka) && bands.contains(Band.K));
        assertEquals("Demo detector", manager.getDeviceName());
        assertEquals(context.getString(R.string.status_demo_mode), manager.getStatusText());
    }

    @Test
    public void aLostLinkReachesListeners() throws Exception {
        manager.attachListener(ui);
        await(() -> events.contains(ConnectionState.Connected));

        ((LinkConnection) manager.getConnection()).options.onLinkLost(null);
        // After the null onLinkLost call, the manager must report ConnectionLost to listeners and
        // in its own state and status text.
        await(() -> events.contains(ConnectionState.ConnectionLost));

        assertTrue(manager.isConnectionLost());
        assertEquals(context.getString(R.string.status_connection_lost), manager.getStatusText());
    }

    @Test
    public void aReaderUsedAgainOnceTheLinkIsDownReportsThatNoDetectorCanBeRead() throws Exception {
        connectDetector(ConnectionType.LE);
        V1ProfileReader reader = new V1ProfileReader();
        List<String> results = new ArrayList<>();
        reader.readUserBytes(context, 4.1, manager.getConnection(), (profile, success, error) -> results.add(error));
        // The first read, made while connected, is only awaited until it completes. Its error
        // value is not checked.
        await(() -> results.size() == 1);

        ((LinkConnection) manager.getConnection()).options.onLinkLost(null);
        await(() -> events.contains(ConnectionState.ConnectionLost));
        // The same reader is used again after the link loss. Its second result must be the
        // unavailable-detector message.
        reader.readUserBytes(context, 4.1, manager.getConnection(), (profile, success, error) -> results.add(error));
        await(() -> results.size() == 2);
        assertEquals(context.getString(R.string.error_profile_read_unavailable), results.get(1));
    }

    @Test
    public void factoryDefaultsTheDetectorDoesNotHoldAfterItsResetFailTheWrite() {
        List<String> errors = new ArrayList<>();
        Profile factory = manager.getFactoryProfile();
        // clone keeps the bit flip off the array that getUserBytes returned. Flipping bit 0 of
        // byte 0 makes afterReset differ from the factory bytes in exactly one bit.
        byte[] afterReset = factory.getUserBytes().clone();
        afterReset[0] ^= 1;

        // The factory profile is passed with bytes that do not match it, and the mismatch must
        // reach the error callback with this exact message.
        new V1ProfileWriter().verifyUserSettingsMatch((profile, error) -> errors.add(error), factory, status -> { }, manager.getConnection(), afterReset, null);
        // Idling the main looper lets any posted callback run before errors is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Failed to write the factory default settings to the V1"), errors);
    }

    @Test
    public void connectingReadsTheDetectorMatchesItsProfileAndLeavesItsDisplayOn() throws Exception {
        wantsUi = false; // no screen: DeviceManager itself reads the detector on Connected
        connectDetector(ConnectionType.SPP);
        detector.customProfile = true; // as if told a custom one before; the read goes on as await runs the main looper
        await(() -> events.contains("onProfileLoaded") && !detector.customProfile);

        // The firmware version is a double, so it is compared with a 1e-9 tolerance.
        assertEquals(4.1036, manager.getSettings().getFirmwareVersion(), 1e-9);
        assertEquals("1234567890", manager.getSerialNumber());
        assertEquals("Factory Default Profile", manager.getStatusText());
        assertTrue(detector.displayOn);
    }

    /**
     * Speed is in metres per second. The fix is stamped with the current elapsed time and
     * delivered through the shadow LocationManager.
     */
    private void drive(float metresPerSecond) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setSpeed(metresPerSecond);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    @Test
    public void eSavvyTurnedOnAtHomeMutesAboveTheSpeedThresholdAndUnmutesBelow() throws Exception {
        EsavvySettings settings = new EsavvySettings(); // the eSAVVY screen's choices, still off
        settings.kaBand = true;
        settings.speedThreshold = 50;
        manager.applyUpgradeSettings(context, settings);
        wantsUi = false;
        connectDetector(ConnectionType.SPP);
        await(() -> events.contains("onProfileLoaded")); // the stand-in reports no SAVVY unit
        HomeValentineActivity home = Robolectric.buildActivity(HomeValentineActivity.class).setup().get();
        home.mDeviceToolbar.esavvyButton.performClick();
        assertTrue(manager.getUpgradeSettings().enabled);

        // eSAVVY mutes as the speed rises past the threshold while an alert of its bands sounds (Ka
        // here): up to 90 km/h, and down and up again where the rise met an update without one.
        for (int i = 0; i < 20 && !detector.muted; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the 750 ms update interval
            // Even rounds drive at 25 m/s, which is 90 km/h and above the threshold of 50. Odd
            // rounds drive at 5 m/s, which is 18 km/h and below it.
            drive(i % 2 == 0 ? 25 : 5);
            // Polls up to 40 times, idling the looper and sleeping 10 ms each time, before the
            // outer loop changes speed again. At most 20 rounds of up to 40 polls each are made.
            for (int t = 0; t < 40 && !detector.muted; t++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
        }
        assertTrue(detector.muted);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the 750 ms update interval
        drive(5); // 18 km/h: unmuted
        // With speed below the threshold, the detector must be unmuted again.
        await(() -> !detector.muted);
    }

    @Test
    public void homeInTheBackgroundStartsTheServiceWhichPostsEachNewAlertOfAnEnabledBandOnce() throws Exception {
        AlertSettings settings = new AlertSettings(); // Ka on, K and X off
        settings.setBackgroundModeOn(true);
        // Background mode is turned on before Home exists, so sending Home to the background can
        // start the service.
        manager.updateServiceSettings(context, settings);
        wantsUi = false;
        connectDetector(ConnectionType.SPP);
        await(() -> events.contains("onProfileLoaded"));
        ActivityController<HomeValentineActivity> home = Robolectric.buildActivity(HomeValentineActivity.class).setup();
        // The test listener is detached before Home goes to the background.
        manager.detachListener(ui, false);

        home.pause().stop(); // Home pressed
        // Robolectric records startService without running it, so the service is created here from
        // the recorded intent.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(V1cBackgroundService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(V1cBackgroundService.class, started).create();

        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        List<Notification> posted = new ArrayList<>(); // each notification once
        // Each poll first adds any notification not seen before to posted, then reports whether
        // the scanner lists a Ka alert.
        BooleanSupplier kaSounds = () -> {
            for (Notification n : shadowOf(notifications).getAllNotifications()) if (!posted.contains(n)) posted.add(n);
            DeviceScanner list = manager.getDeviceList();
            for (int i = 0; i < list.size(); i++) if (list.getAlert(i).getBand() == Band.Ka) return true;
            return false;
        };
        // Waits for a sounding Ka alert together with at least one post on the Ka channel.
        await(() -> kaSounds.getAsBoolean() && posts(posted, KA) > 0);
        int kaPosts = posts(posted, KA);
        await(() -> !kaSounds.getAsBoolean()); // it sounds on beside K and X, then ends: posted once
        assertEquals(kaPosts, posts(posted, KA));
        await(() -> kaSounds.getAsBoolean() && posts(posted, KA) == kaPosts + 1); // the next Ka alert is new
        // K and X are off in the settings, so neither of their channels may have received a post.
        assertEquals(0, posts(posted, "valentine_k_band_channel_01") + posts(posted, "valentine_x_band_channel_01"));
    }

    private static final String KA = "valentine_ka_band_channel_01";

    /**
     * Counts collected notifications on one channel. For example, two Ka posts and one K post give
     * 2 for KA.
     */
    private static int posts(List<Notification> posted, String channel) {
        int count = 0;
        for (Notification n : posted) if (channel.equals(n.getChannelId())) count++;
        return count;
    }

    @Test
    public void theVolumeEntryInSettingsOpensTheVolumeDialogForA41Detector() throws Exception {
        wantsUi = false;
        connectDetector(ConnectionType.SPP);
        await(() -> events.contains("onProfileLoaded"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        RecyclerView list = settings.findViewById(R.id.recycler_view);
        // measure(0, 0) passes UNSPECIFIED specs, so the list sizes to its content. The
        // 2000-pixel-high layout then leaves room for rows further down.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView item = list.getChildAt(i).findViewById(R.id.action_text);
            // Every row whose action text matches is clicked. A row without an action_text view
            // would make item null and getText throw.
            if ("Adjust V1 Gen2 Volume".contentEquals(item.getText())) list.getChildAt(i).performClick();
        }
        // Idling the main looper lets the click's fragment transaction commit, so the dialog can
        // be found by its tag.
        ShadowLooper.idleMainLooper();
        assertTrue(settings.getSupportFragmentManager().findFragmentByTag("com.talvero.activities.V1_AUDIO_SETTINGS") instanceof AudioAdjusterDialog);
    }
}
