/*
 * Helpers for Robolectric tests that run the app with its own background threads. runUntil pumps
 * the main looper while polling a condition, and await adds a final assertion on top of it. online
 * sets the system clock and a Wi-Fi network before a test starts the app.
 */
package com.talvero;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import java.time.Instant;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** What the tests that run the app with its threads and stand-ins share. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper every 10 ms until the condition holds, for 10 s at most. */
    public static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each pass, so one that already holds returns at once
        // without idling. 1000 passes of a 10 ms sleep give the 10 s bound in real time.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** As runUntil, and fails when the condition never held. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        runUntil(condition);
        // The condition is evaluated once more after the loop, so a supplier that idles the looper
        // itself gets one extra pass here.
        assertTrue(condition.getAsBoolean());
    }

    /** The clock reads today, which no upgrade check has seen yet, and the phone is on Wi-Fi. */
    public static void online(Context context) {
        // Sets Robolectric's system clock to the real current time.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Gives the currently active network the Wi-Fi transport.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
    }
}
