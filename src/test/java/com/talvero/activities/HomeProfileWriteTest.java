package com.talvero.activities;

import static com.talvero.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.band.IntRange;
import app.bluetooth.ConnectionType;
import app.io.RadarUtils;
import app.profile.Profile;
import app.radar.model.AutoMuteController;

import com.talvero.R;
import com.talvero.controllers.DeviceManager;
import com.talvero.controllers.ProfileRegistry;

import detector.DetectorStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeProfileWriteTest {
    /**
     * Local broadcast actions for the write outcome. One receiver is registered per action, and
     * both add to results.
     */
    private static final String FAILURE = "com.talvero.fragments.dialogs.PROFILE_WRITE_FAILURE";
    private static final String SUCCESS = "com.talvero.fragments.dialogs.PROFILE_WRITE_SUCCESS";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> results = new ArrayList<>();
    private DetectorStandIn detector;
    private HomeValentineActivity home;

    @After
    public void stop() {
        home.controller.getConnection().release();
        detector.shutdown();
    }

    /**
     * Home connected to the detector stand-in over LE, once it has read the detector, and a stored
     * profile for it with custom sweeps (Ka 34000-34500 MHz, then the given ones) and the SAVVY's
     * threshold overridden and unmuting off.
     */
    private Profile connectHomeWithProfile(IntRange... moreSweeps) throws InterruptedException {
        shadowOf(app).grantPermissions(RadarUtils.getRequiredPermissions());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Clearing both singletons makes the next getInstance build fresh managers, so no state is
        // carried over from an earlier test in the same JVM.
        DeviceManager.instance = null;
        ProfileRegistry.instance = null;
        detector = new DetectorStandIn(app).putInRange();
        DeviceManager.getInstance(app).storeAndSetDevice(detector.getDevice(), ConnectionType.LE);
        // The receivers are registered before the activity exists, so no outcome broadcast can
        // arrive unheard.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { results.add(intent); }
        }, new IntentFilter(SUCCESS));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { results.add(intent); }
        }, new IntentFilter(FAILURE));
        home = Robolectric.buildActivity(HomeValentineActivity.class).setup().get();
        // Waits until Home has read the profile from the detector. The profile it reads is copied
        // on the next step.
        await(() -> home.controller.isProfileReady());

        // Works on a new Profile built from the current one, not on the controller's own object.
        Profile profile = new Profile(home.controller.getCurrentProfile());
        profile.setName("Highway");
        new AutoMuteController(profile.getUserBytes()).setAutoMuteEnabled(true);
        // The Ka sweep always comes first. For example, with six extra ranges the profile holds
        // seven sweeps.
        List<IntRange> sweeps = new ArrayList<>(List.of(new IntRange(34000, 34500)));
        sweeps.addAll(List.of(moreSweeps));
        profile.setCustomSweeps(sweeps);
        profile.getSavvySettings().thresholdOverride = true;
        profile.getSavvySettings().unmuteEnabled = false;
        List<Profile> saved = new ArrayList<>();
        // The save reports through the callback, so the helper polls until that callback has added
        // the saved profile.
        ProfileRegistry.getInstance(app).saveAndNotify(app, profile, saved::add);
        await(() -> !saved.isEmpty());
        return profile;
    }

    @Test
    public void aProfileChosenInThePanelIsWrittenToTheDetector() throws Exception {
        Profile profile = connectHomeWithProfile();

        // Reloads the stored profiles so the panel's adapter lists "Highway" before the row index
        // is looked up.
        home.reloadProfiles();
        home.onMenuClicked(null);
        RecyclerView list = home.findViewById(R.id.profile_list);
        int row = home.mProfileAdapter.profiles.indexOf("Highway");
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // a frame lays the opened panel's list out
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // Waits for either outcome broadcast. The action is checked next.
        await(() -> !results.isEmpty());

        assertEquals(SUCCESS, results.get(0).getAction());
        assertArrayEquals(profile.getUserBytes(), detector.userBytes);
        // Only the first sweep slot is checked: the Ka range added by the helper.
        assertArrayEquals(new int[] {34000, 34500}, detector.sweeps.get(0));
        // The two SAVVY flags are compared as one list, so a failure shows both values.
        assertEquals(List.of(true, false), List.of(detector.savvyOverride, detector.savvyUnmute));
    }

    @Test
    public void aSweepTheDetectorRejectsFailsTheWrite() throws Exception {
        // Seven sweeps: the detector has six sweep slots and rejects the seventh.
        IntRange k = new IntRange(24000, 24100);
        connectHomeWithProfile(k, k, k, k, k, k);
        List<int[]> before = detector.sweeps;

        // Selects the profile by name directly, without opening the panel.
        home.onSelected("Highway");
        await(() -> !results.isEmpty());

        assertEquals(FAILURE, results.get(0).getAction());
        // "#7" is the 1-based position of the seventh sweep: the Ka range plus six copies of k.
        assertEquals("Failed to write Custom Frequencies, frequencies #7 has invalid parameters",
                results.get(0).getStringExtra("com.talvero.fragments.dialogs.EXTRA_FAILURE_MESSAGE"));
        assertEquals(before, detector.sweeps);
    }

    @Test
    public void homesDisplayButtonTurnsTheDetectorsDisplayOffAndOnAgain() throws Exception {
        connectHomeWithProfile();
        Button display = home.mDeviceToolbar.lightBulbButton;
        // Each poll moves the main looper on by 120 ms, so await keeps Home repainting while it
        // waits.
        BooleanSupplier activated = () -> { // as Home's next repaint (120 ms) shows it
            ShadowLooper.idleMainLooper(120, TimeUnit.MILLISECONDS);
            return display.isActivated();
        };
        // Before any press, the button shows as activated.
        await(activated);

        display.performClick();
        await(() -> !detector.displayOn && !activated.getAsBoolean());
        display.performClick();
        await(() -> detector.displayOn && activated.getAsBoolean());
    }
}
