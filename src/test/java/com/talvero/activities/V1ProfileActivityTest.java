/*
 * Tests the profile editor, V1ProfileActivity, opened from HomeValentineActivity: saving in demo
 * mode, saving over an SPP link to a DetectorStandIn, and renaming a saved profile. Each test
 * starts with the DeviceManager and ProfileRegistry singletons cleared, waits on the manager's
 * state with await and releases the connection at the end. Lifecycle steps are ordered by hand.
 * The screen underneath is paused before the one above it is set up and stopped after, as Android
 * does when one activity covers another.
 */
package com.talvero.activities;

import static com.talvero.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.bluetooth.ConnectionType;
import app.io.RadarUtils;

import com.talvero.R;
import com.talvero.controllers.DeviceManager;
import com.talvero.controllers.ProfileRegistry;

import detector.DetectorStandIn;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class V1ProfileActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private DetectorStandIn detector;

    @After
    public void stop() {
        // Only the connected test sets detector, so the other tests have nothing to shut down.
        if (detector != null) detector.shutdown();
    }

    @Before
    public void fresh() {
        DeviceManager.instance = null;
        ProfileRegistry.instance = null;
    }

    /** Home's "add profile" opens the editor over Home, which stops. */
    private static ActivityController<V1ProfileActivity> openEditor(ActivityController<HomeValentineActivity> home) {
        // The click handler is called directly, with no view.
        home.get().onAddProfileClicked(null);
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        // Home is paused, then the editor is created and resumed, then Home is stopped, matching
        // the order used when a new activity covers an old one.
        home.pause();
        ActivityController<V1ProfileActivity> editor = Robolectric.buildActivity(V1ProfileActivity.class, intent).setup();
        home.stop();
        return editor;
    }

    @Test
    public void saveInDemoStoresTheProfileAndWritesNothing() throws Exception {
        ActivityController<HomeValentineActivity> home = Robolectric.buildActivity(HomeValentineActivity.class).setup();
        DeviceManager controller = home.get().controller;
        // Waiting for isSearching lets the manager settle in demo mode before the running
        // profile's name is read.
        await(controller::isSearching);
        V1ProfileActivity editor = openEditor(home).get();
        // The running profile's name is kept to compare with after the save.
        String running = controller.getCurrentProfile().getName();

        // The name is left unchanged, so Done saves the profile as New Profile.
        editor.findViewById(R.id.done).performClick();
        await(editor::isFinishing);
        assertNotNull(ProfileRegistry.getInstance(context).findProfile("New Profile"));
        // A write would have applied the written profile as the running one.
        assertEquals(running, controller.getCurrentProfile().getName());
        controller.getConnection().release();
    }

    @Test
    public void saveWithTheDetectorConnectedWritesTheEditedProfileToIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RadarUtils.getRequiredPermissions());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        detector = new DetectorStandIn(context).putInRange();
        // Storing the detector with SPP makes the manager connect to it over that type once Home
        // starts.
        DeviceManager.getInstance(context).storeAndSetDevice(detector.getDevice(), ConnectionType.SPP);
        ActivityController<HomeValentineActivity> home = Robolectric.buildActivity(HomeValentineActivity.class).setup();
        DeviceManager controller = home.get().controller;
        // The editor opens only after the manager is connected, reports its data ready and is
        // idle.
        await(() -> controller.isConnectedToDevice() && controller.isDataReady() && controller.isIdle());
        ActivityController<V1ProfileActivity> editor = openEditor(home);

        // The mute controls sub-screen opens over the editor, which stops; the link stays.
        editor.get().findViewById(R.id.muteControlHeader).performClick();
        Intent muting = shadowOf(editor.get()).getNextStartedActivity();
        editor.pause();
        MuteControlsActivity sub = Robolectric.buildActivity(MuteControlsActivity.class, muting).setup().get();
        editor.stop();
        // Two seconds of looper time with the editor stopped check that stopping it does not drop
        // the link.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(controller.isConnectedToDevice());
        ((CheckBox) sub.findViewById(R.id.profile_option_first)).performClick();
        sub.onBackPressed();
        // The sub-screen's result is delivered to the editor before restart and resume, the order
        // a returning activity receives it in.
        shadowOf(editor.get()).receiveResult(muting, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
        editor.restart().resume();

        // The array is cloned so the bytes from before the save are kept, whatever the write does
        // to detector.userBytes.
        byte[] before = detector.userBytes.clone();
        editor.get().findViewById(R.id.done).performClick();
        await(editor.get()::isFinishing);
        byte[] saved = ProfileRegistry.getInstance(context).findProfile("New Profile").getUserBytes();
        // The stored bytes differ from the old ones and equal what the detector now holds, which
        // shows the edit reached the device.
        assertFalse(Arrays.equals(before, saved));
        assertArrayEquals(saved, detector.userBytes);
        controller.getConnection().release();
    }

    @Test
    public void renamingASavedProfileWithRenameKeepsOneProfileUnderTheNewName() throws Exception {
        ActivityController<HomeValentineActivity> home = Robolectric.buildActivity(HomeValentineActivity.class).setup();
        DeviceManager controller = home.get().controller;
        await(controller::isSearching);
        V1ProfileActivity first = openEditor(home).get();
        first.findViewById(R.id.done).performClick();
        await(first::isFinishing);
        ProfileRegistry registry = ProfileRegistry.getInstance(context);

        // Opening the saved profile, not a new one, is what makes the name change bring up the
        // confirmation dialog looked up below.
        home.get().openProfileEditor(registry.findProfile("New Profile"));
        V1ProfileActivity editor = Robolectric.buildActivity(V1ProfileActivity.class,
                shadowOf(home.get()).getNextStartedActivity()).setup().get();
        ((EditText) editor.findViewById(R.id.profile_name)).setText("Highway");
        editor.findViewById(R.id.done).performClick();
        // Idling the main looper lets the dialog fragment be shown so that its tag can be found.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) editor.getSupportFragmentManager()
                .findFragmentByTag("EXISTING_PROFILE_NAME_CHANGE_DIALOG_TAG")).getDialog();
        // The Rename label may be on either the positive or the neutral button, so both are
        // checked and only the one with that text is clicked.
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL}) {
            if ("Rename".contentEquals(dialog.getButton(button).getText())) {
                dialog.getButton(button).performClick();
            }
        }
        await(editor::isFinishing);
        assertNotNull(registry.findProfile("Highway"));
        // New Profile no longer being found shows the rename moved the profile rather than copying
        // it.
        assertNull(registry.findProfile("New Profile"));
        controller.getConnection().release();
    }
}
