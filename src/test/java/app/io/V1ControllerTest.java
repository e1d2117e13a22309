/*
 * Runs V1Controller's connect-time read against a demo link that replays recorded replies, and
 * checks the firmware version and sweep data the controller keeps. Both waits poll up to 1000
 * times with 10 ms sleeps, about ten seconds, and idle the main looper on each pass so the work
 * posted there runs.
 */
package app.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.band.IntRange;
import app.bluetooth.ConnectionType;
import app.device.Link;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class V1ControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The connect-time read (version, sweep sections, default sweeps), answered by demo.dat's recorded replies. */
    @Test
    public void requestVersionReadsTheDetectorsSweepData() throws Exception {
        Link link = Link.create(context, null, ConnectionType.Demo, 10000L);
        // The state listener does nothing, because the loop below polls isConnected instead.
        link.startDemo(new AssetLoadTask(null).readAsset(context.getAssets()), (state, demo) -> { });
        V1Controller controller = new V1Controller();
        List<Object> result = new ArrayList<>();
        for (int i = 0; i < 1000 && !link.isConnected(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // The callback receives the version and an error and stores both in result, which lets the
        // second loop stop once it has fired.
        controller.requestVersion(link, (version, error) -> { result.add(version); result.add(error); });
        for (int i = 0; i < 1000 && result.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Released before asserting, so a failing assertion leaves no demo link running.
        link.release();

        // A null error, and the same version from both the callback and the getter, show the read
        // finished without error.
        assertEquals(4.1037, (double) result.get(0), 1e-9);
        assertNull(result.get(1));
        assertEquals(4.1037, controller.getFirmwareVersion(), 1e-9);
        // Entries 0 and 1 are the detector's sweep sections; sweep definition 0 is kept in its own
        // list, separate from the sections.
        assertEquals(new IntRange(23908, 24252), controller.getSweepBands().get(0));
        assertEquals(new IntRange(33398, 36002), controller.getSweepBands().get(1));
        assertEquals(new IntRange(33400, 36002), controller.getSweepDefinitions().get(0));
        assertTrue(controller.isVersionRead());
    }
}
