package com.talvero.activities;

import static com.talvero.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.alerts3.AlertSettings;
import app.alerts3.EsavvySettings;
import app.bluetooth.ConnectionType;
import app.dialogs.TextInputDialogFragment;
import app.io.RadarUtils;
import app.profile.Profile;
import app.radar.model.Band;

import com.talvero.R;
import com.talvero.controllers.DeviceManager;
import com.talvero.controllers.ProfileRegistry;

import detector.DetectorStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Test
    public void detectorVolumeDialogShowsTheDetectorsLevelsAndWritesTheUsersChange() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceManager.instance = null;
        ProfileRegistry.instance = null;
        shadowOf(app).grantPermissions(RadarUtils.getRequiredPermissions());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DetectorStandIn detector = new DetectorStandIn(app).putInRange();
        DeviceManager.getInstance(app).storeAndSetDevice(detector.getDevice(), ConnectionType.LE);
        HomeValentineActivity home = Robolectric.buildActivity(HomeValentineActivity.class).setup().get();
        // Settings opens only after the controller has read the profile, so the dialog can read
        // the detector's levels.
        await(() -> home.controller.isProfileReady());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The volume dialog is opened by its menu label string.
        settings.handleMenuSelection(null, "Adjust V1 Gen2 Volume", 0);
        // Idling commits the dialog fragment, so the tag lookup finds it.
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("com.talvero.activities.V1_AUDIO_SETTINGS");
        SeekBar volume = dialog.getDialog().findViewById(R.id.audio_volume_bar);
        SeekBar muted = dialog.getDialog().findViewById(R.id.audio_muted_bar);
        await(() -> volume.getProgress() == 8 && muted.getProgress() == 4);

        // One left key press on the volume bar lowers it by one step, from 8 to 7. The muted bar
        // stays at 4.
        volume.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        await(() -> detector.volume[0] == 7 && detector.volume[1] == 4);
        home.controller.getConnection().release();
        detector.shutdown();
    }

    @Test
    public void backgroundModeApplyStoresTheEditsAndBackDropsThem() {
        Context context = RuntimeEnvironment.getApplication();
        // Ka's stored alert is read first, so the check below holds whichever value was stored.
        boolean kaBefore = AlertSettings.readPreferences(context).getAlertByBand(Band.Ka.toString());

        BackgroundModeActivity dropped = Robolectric.buildActivity(BackgroundModeActivity.class).setup().get();
        dropped.enableToggle.setChecked(true);
        dropped.firstModeToggle.performClick();
        // Back leaves without applying, so neither edit may reach storage.
        dropped.onBackPressed();
        assertFalse(AlertSettings.readPreferences(context).getBackgroundModeOn());

        BackgroundModeActivity applied = Robolectric.buildActivity(BackgroundModeActivity.class).setup().get();
        applied.enableToggle.setChecked(true);
        // Clicking the first mode toggle is expected to flip Ka's stored alert once applied.
        applied.firstModeToggle.performClick();
        // Apply stores the edits and finishes the activity.
        shadowOf(applied).clickMenuItem(R.id.menu_apply);

        AlertSettings stored = AlertSettings.readPreferences(context);
        assertTrue(stored.getBackgroundModeOn());
        assertEquals(!kaBefore, stored.getAlertByBand(Band.Ka.toString()));
        assertTrue(applied.isFinishing());
    }

    @Test
    public void esavvySaveStoresThePickedThresholdInKmh() {
        Context context = RuntimeEnvironment.getApplication();
        ESavvyActivity activity = Robolectric.buildActivity(ESavvyActivity.class).setup().get();
        activity.onUnitChanged("MPH");
        // 62 MPH is about 99.8 km/h, and the stored 99 shows the fraction is dropped rather than
        // rounded.
        activity.onSpeedChanged(62);
        shadowOf(activity).clickMenuItem(R.id.esavvy_save);

        EsavvySettings stored = EsavvySettings.load(context);
        assertTrue(stored.mphEnabled);
        // A delta of 0 requires exactly 99.
        assertEquals(99f, stored.speedThreshold, 0f);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void esavvyUnitSwitchShowsTheStoredThresholdInTheNewUnit() {
        Context context = RuntimeEnvironment.getApplication();
        EsavvySettings settings = new EsavvySettings();
        settings.enabled = true;
        // The threshold is stored in km/h. 59 km/h is about 36.7 MPH, which the picker shows as
        // 37.
        settings.speedThreshold = 59;
        EsavvySettings.save(context, settings); // shown in MPH
        ESavvyActivity activity = Robolectric.buildActivity(ESavvyActivity.class).setup().get();
        // Child 1 of the speed picker is its value text, and child 3 is the unit button.
        android.widget.TextView speed = (android.widget.TextView) activity.speedPicker.getChildAt(1);
        assertEquals("37", speed.getText().toString());

        activity.speedPicker.getChildAt(3).performClick(); // the unit button: MPH to KPH
        // After switching to KPH, the stored 59 is shown as is.
        assertEquals("59", speed.getText().toString());
    }

    @Test
    public void sharedProfileJsonIsImportedUnderTheGivenName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Profile shared = new Profile(4.1, "Shared", null, null);
        Intent intent = new Intent(context, V1ProfileImportActivity.class)
                .putExtra("profiledata", Profile.toJson(shared));
        V1ProfileImportActivity activity = Robolectric.buildActivity(V1ProfileImportActivity.class, intent).setup().get();

        // The file is read on a thread of its own, which then posts the name dialog.
        Fragment dialog = null;
        // A polling loop is used instead of await, so the found fragment can be kept. 250 passes
        // of 20 ms give a 5 s bound.
        for (int i = 0; i < 250 && dialog == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            dialog = activity.getSupportFragmentManager().findFragmentByTag("com.talvero.activities.PROFILE_IMPORT_DIALOG_TAG");
        }
        assertNotNull(dialog);

        // Submits the name through the activity's dialog callback instead of typing into the
        // dialog.
        activity.onInputSubmitted((TextInputDialogFragment) dialog, "Imported");
        Intent editor = null;
        for (int i = 0; i < 250 && editor == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            // getNextStartedActivity returns null until the activity has started the editor, which
            // happens off the main thread.
            editor = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(editor);
        assertEquals(V1ProfileActivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(editor.getBooleanExtra("PROFILE_IMPORT", false));
        Profile imported = editor.getParcelableExtra("com.talvero.controllers.profile.EXTRA_PROFILE");
        assertEquals("Imported", imported.getName());
        // Besides being passed to the editor, the profile is stored in the registry under the new
        // name.
        assertNotNull(ProfileRegistry.getInstance(context).findProfile("Imported"));
    }
}
