/*
 * Robolectric tests that start the home activity and drive it through its side menu, its alert
 * beeper and its connection dialog. Before each test the DeviceManager and ProfileRegistry
 * singletons are cleared, permissions are granted and the legal agreement is accepted. Each test
 * then polls with await until background work reaches the state it asserts. The first two tests
 * see the demo detector. The third stores a DetectorStandIn device and triggers a link loss. Each
 * test releases the controller's connection before it ends.
 */
package com.talvero.activities;

import static com.talvero.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.AudioTrack;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.bluetooth.ConnectionType;
import app.device.LinkConnection;
import app.io.RadarUtils;

import com.talvero.R;
import com.talvero.controllers.DeviceManager;
import com.talvero.controllers.ProfileRegistry;

import detector.DetectorStandIn;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeValentineActivityTest {

    /** Fresh managers, permissions granted and the agreement accepted, as after a first start. */
    @Before
    public void agreed() {
        // Clearing the static instances makes the next getInstance build fresh managers, so no
        // connection or profile state carries over from an earlier test.
        DeviceManager.instance = null;
        ProfileRegistry.instance = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RadarUtils.getRequiredPermissions());
        // setup() runs the activity through create, start and resume, so the accept button exists
        // and can be clicked.
        Robolectric.buildActivity(LegalAgreementActivity.class).setup().get().findViewById(R.id.legal_accept).performClick();
    }

    /** Presses the side panel's entry with that text. */
    private static void press(HomeValentineActivity home, int text) {
        // Menu entries are found among the siblings of the options_text view. Every TextView whose
        // text equals the string is clicked, and nothing happens if none matches.
        ViewGroup menu = (ViewGroup) home.findViewById(R.id.options_text).getParent();
        for (int i = 0; i < menu.getChildCount(); i++)
            if (menu.getChildAt(i) instanceof TextView && home.getString(text).contentEquals(((TextView) menu.getChildAt(i)).getText()))
                menu.getChildAt(i).performClick();
    }

    /** A device info row as read on the screen: its label, then its value. */
    private static String row(DeviceInfoActivity info, int id) {
        View value = info.findViewById(id);
        ViewGroup rows = (ViewGroup) value.getParent();
        // The label must be the sibling just before the value in the same parent. A value that
        // comes first in its parent yields a null label and a NullPointerException.
        return ((TextView) rows.getChildAt(rows.indexOfChild(value) - 1)).getText() + ": " + ((TextView) value).getText();
    }

    @Test
    public void theMenuShowsTheDemoDetectorsBatteryVoltageAndDeviceInfo() throws Exception {
        HomeValentineActivity home = Robolectric.buildActivity(HomeValentineActivity.class).setup().get();
        // The controller must be searching and have a device name before the menu is used.
        await(() -> home.controller.isSearching() && home.controller.getDeviceName() != null);

        press(home, R.string.home_battery_voltage);
        // The battery voltage appears as a toast, so its text is read from the shadow's latest
        // toast.
        await(() -> "1.2".equals(ShadowToast.getTextOfLatestToast()));

        press(home, R.string.home_device_info);
        // Robolectric records the started activity but does not run it, so DeviceInfoActivity is
        // built here from the recorded intent.
        Intent next = shadowOf(home).getNextStartedActivity();
        DeviceInfoActivity info = Robolectric.buildActivity(DeviceInfoActivity.class, next).setup().get();
        // The serial row fills only after the screen is built, so the test waits for it before
        // reading any row.
        await(() -> ((TextView) info.findViewById(R.id.device_info_serial)).length() > 0);
        assertEquals("Name: Demo detector", row(info, R.id.device_info_name));
        assertEquals("Version: V4.1037", row(info, R.id.device_info_version));
        assertEquals("Serial number: 1234567890", row(info, R.id.device_info_serial));
        assertEquals("Bluetooth: Demo", row(info, R.id.device_info_bluetooth_name));
        home.controller.getConnection().release();
    }

    @Test
    public void homesBeeperPlaysItsToneWhileDemoAlertsAreListed() throws Exception {
        // Both preferences are committed before setup so Home reads them as it starts. With demo
        // audio enabled, the beeper starts alerting on the demo alerts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("AUDIO_FUNCTIONALITY_EXPLANATION_DIALOG", true).putBoolean("DEMO_AUDIO_ENABLED", true).commit();
        ActivityController<HomeValentineActivity> screen = Robolectric.buildActivity(HomeValentineActivity.class).setup();
        HomeValentineActivity home = screen.get();
        await(() -> home.mAlertBeeper != null && home.mAlertBeeper.alerting);

        // The AudioTrack is a private field of the beeper thread, so it is read by name through
        // reflection.
        AudioTrack track = ReflectionHelpers.getField(home.mAlertBeeper.beeper, "track");
        // The beeps follow the clock, which the main looper's idling moves on.
        for (int i = 0; i < 5; i++) {
            // Each round moves the looper clock by 400 ms and then sleeps 100 ms of real time so
            // the beeper thread can run. Five rounds cover about two seconds.
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        assertTrue(home.mAlertBeeper.beeper.isAlive());

        // Turned, Home is made again with a beeper of its own, and the old one is released.
        Thread played = home.mAlertBeeper.beeper;
        // After recreate, screen.get() returns the new activity, while home still refers to the
        // destroyed one.
        screen.recreate();
        await(() -> !played.isAlive());
        assertTrue(screen.get().mAlertBeeper.beeper.isAlive());
        home.controller.getConnection().release();
    }

    @Test
    public void aReconnectWhileTheConnectionLostDialogShowsLeavesNoConnectionDialogOnceConnected() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow Bluetooth adapter is enabled before the DetectorStandIn device is stored for
        // an LE connection.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DetectorStandIn detector = new DetectorStandIn(app).putInRange();
        DeviceManager.getInstance(app).storeAndSetDevice(detector.getDevice(), ConnectionType.LE);
        HomeValentineActivity home = Robolectric.buildActivity(HomeValentineActivity.class).setup().get();
        // Waiting for the profile makes the link loss happen on a fully set-up connection.
        await(() -> home.controller.isProfileReady());
        String dialog = "com.talvero.ui.activities.CONNECTION_DIALOG_TAG";

        ((LinkConnection) home.controller.getConnection()).options.onLinkLost(null);
        // After the options' onLinkLost callback, Home shows its connection dialog, which is found
        // by this fragment tag.
        await(() -> home.hasDialog(dialog));
        home.controller.startConnection(); // as the background service's Reconnect does
        await(() -> home.controller.isConnectedToDevice());
        // One more idle runs whatever the connected event posted to the main looper before the
        // dialog check.
        ShadowLooper.idleMainLooper();

        assertFalse(home.hasDialog(dialog));
        home.controller.getConnection().release();
        // The detector is shut down only after the connection is released.
        detector.shutdown();
    }
}
