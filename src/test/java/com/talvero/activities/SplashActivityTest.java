/*
 * Drives SplashActivity through Robolectric from a cold launch to HomeValentineActivity and checks
 * the order of the screens it starts. startAndAccept clears the DeviceManager and ProfileRegistry
 * singletons, grants the radar permissions and takes the legal agreement through a Decline and
 * then an Accept. refuseBluetoothAndGoHome then cancels the Bluetooth enable request and returns
 * the Home it was handed to. Each result reaches the splash between pause and resume, as it would
 * when an activity returns. One test waits for Home's demo status; the other first seeds legacy
 * profile rows, then checks they are migrated once and not again on a later start.
 */
package com.talvero.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.io.RadarUtils;

import com.talvero.R;
import com.talvero.controllers.DeviceManager;
import com.talvero.controllers.ProfileRegistry;
import com.talvero.database.DatabaseHelper;
import com.talvero.database.V1ProfileDao;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Starts the app from the launcher; nothing goes on until the agreement's Accept is pressed, which
     * "Read again" after a Decline still offers.
     */
    private static ActivityController<SplashActivity> startAndAccept() {
        // Clearing both singletons makes this start build a new DeviceManager and ProfileRegistry
        // rather than reuse ones left by an earlier test in the same process.
        DeviceManager.instance = null;
        ProfileRegistry.instance = null;
        // With every required permission granted up front, the splash starts no permission
        // request, so the first activity it starts is the agreement.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RadarUtils.getRequiredPermissions());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowActivity shadowSplash = shadowOf(splash.get());

        Intent agreement = shadowSplash.getNextStartedActivity();
        assertEquals(LegalAgreementActivity.class.getName(), agreement.getComponent().getClassName());
        // Three seconds of main-looper time pass with no second activity started, which shows
        // nothing moves on while the agreement is unanswered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowSplash.getNextStartedActivity());

        // Declined: "Read again" opens the agreement once more, still with Accept.
        LegalAgreementActivity declined = Robolectric.buildActivity(LegalAgreementActivity.class, agreement).setup().get();
        declined.findViewById(R.id.legal_decline).performClick();
        // The order pause, receiveResult, resume mirrors a return from the agreement: the result
        // is handled before onResume, so the splash sees the Decline as it comes back to the
        // front.
        splash.pause();
        shadowSplash.receiveResult(agreement, shadowOf(declined).getResultCode(), null);
        splash.resume();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        agreement = shadowSplash.getNextStartedActivity();
        LegalAgreementActivity legal = Robolectric.buildActivity(LegalAgreementActivity.class, agreement).setup().get();
        // isShown being true means Accept is visible again on the reopened agreement.
        assertTrue(legal.findViewById(R.id.legal_accept).isShown());
        legal.findViewById(R.id.legal_accept).performClick();
        assertTrue(legal.isFinishing());
        splash.pause();
        // Unlike the Decline, which passed null data, the Accept hands back its result intent as
        // well.
        shadowSplash.receiveResult(agreement, shadowOf(legal).getResultCode(), shadowOf(legal).getResultIntent());
        splash.resume();
        return splash;
    }

    /** Bluetooth is off: asked once to turn it on and refused, the start goes on without it. */
    private static HomeValentineActivity refuseBluetoothAndGoHome(ActivityController<SplashActivity> splash) {
        ShadowActivity shadowSplash = shadowOf(splash.get());
        Intent enable = shadowSplash.getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        splash.pause();
        shadowSplash.receiveResult(enable, Activity.RESULT_CANCELED, null);
        splash.resume();
        // The looper is advanced 2.5 seconds before Home's intent is read, so work the splash
        // posts with a delay of up to that long has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Intent next = shadowSplash.getNextStartedActivity();
        assertEquals(HomeValentineActivity.class.getName(), next.getComponent().getClassName());
        // isFinishing shows the splash finishes itself once it hands over to Home.
        assertTrue(splash.get().isFinishing());
        return Robolectric.buildActivity(HomeValentineActivity.class, next).setup().get();
    }

    @Test
    public void theStartShowsTheAgreementFirstAndAfterDeclineReadAgainAndAcceptGoesHomeInDemoMode() throws Exception {
        HomeValentineActivity home = refuseBluetoothAndGoHome(startAndAccept());
        TextView status = home.findViewById(R.id.scanner_text_info);
        String demo = home.getString(R.string.status_demo_mode);
        // The status is polled at most 500 times, idling the main looper and sleeping 10 ms each
        // round, about five seconds in all; the sleep gives work off the main thread time to post
        // back.
        for (int i = 0; i < 500 && !demo.contentEquals(status.getText()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(demo, status.getText().toString());
        // The connection held by Home's DeviceManager is released before the test ends.
        home.controller.getConnection().release();
    }

    @Test
    public void theStartMovesTheLegacyProfilesOnceAndHomeListsThem() {
        Context context = RuntimeEnvironment.getApplication();
        // City and Highway are written straight into the legacy ValentineProfiles table, so the
        // start finds profiles to move.
        SQLiteDatabase legacy = new DatabaseHelper(context).getWritableDatabase();
        for (String name : new String[] {"City", "Highway"}) {
            ContentValues row = new ContentValues();
            row.put("Name", name);
            row.put("LogicMode", 1);
            legacy.insert("ValentineProfiles", null, row);
        }
        legacy.close();

        ActivityController<SplashActivity> splash = startAndAccept();
        Intent migrate = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MigrateActivity.class.getName(), migrate.getComponent().getClassName());
        // MigrateActivity has already called finish by the time its setup returns.
        assertTrue(Robolectric.buildActivity(MigrateActivity.class, migrate).setup().get().isFinishing());
        // Pausing and resuming the splash brings it back to the front after the migration, which
        // is when it goes on to ask for Bluetooth.
        splash.pause().resume();
        HomeValentineActivity home = refuseBluetoothAndGoHome(splash);
        assertTrue(home.mProfileAdapter.profiles.containsAll(Arrays.asList("City", "Highway")));
        home.controller.getConnection().release();

        // The next start finds them moved: no migration, no second copies.
        ActivityController<SplashActivity> again = Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(again.get()).getNextStartedActivity().getAction());
        // Exactly two stored profiles shows City and Highway were not copied a second time.
        assertEquals(2, new V1ProfileDao(context).getAll().size());
    }
}
