/*
 * Checks that GpsSpeedProvider, once setMode(1) turns it on, converts a GPS fix's speed from
 * metres per second to km/h and reports it only while the fix is fresh. It also checks that
 * ACTION_LOCATION_AVAILABLE is broadcast locally when availability changes.
 */
package com.talvero.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpsSpeedProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void speedIsKmPerHourWhileTheFixIsFresh() throws Exception {
        List<Intent> broadcasts = new ArrayList<>();
        // Every local broadcast with this action is kept, so the count at the end covers both
        // gaining and losing the fix.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { broadcasts.add(intent); }
        }, new IntentFilter("com.talvero.controllers.ACTION_LOCATION_AVAILABLE"));
        GpsSpeedProvider gps = new GpsSpeedProvider(context);
        gps.setMode(1);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setSpeed(25);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Availability is polled for up to 200 × 10 ms, about two seconds, without running the
        // looper.
        for (int i = 0; i < 200 && !gps.isAvailable(); i++) Thread.sleep(10);
        // 25 m/s × 3.6 = 90 km/h.
        assertEquals(90f, gps.getSpeed(), 0.01f);

        // Three seconds of looper time with no new fix make it stale: speed reads -1 and
        // isAvailable turns false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(-1f, gps.getSpeed(), 0f);
        assertFalse(gps.isAvailable());
        // Idling again delivers any broadcast still queued; two broadcasts means one for gaining
        // the fix and one for losing it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, broadcasts.size());
        // Mode 0 is set back at the end of the test.
        gps.setMode(0);
    }
}
