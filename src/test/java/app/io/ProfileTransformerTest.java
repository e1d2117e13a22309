/*
 * Checks that an older profile is rewritten for a detector of firmware 4.1 by a controller that
 * has read nothing from a device, and that a profile already fitted comes back unchanged.
 */
package app.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.band.IntRange;
import app.profile.Profile;
import app.radar.model.AutoMuteController;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileTransformerTest {

    @Test
    public void legacyProfileIsFittedIntoTheSweepSectionsOfA41Detector() {
        Context context = RuntimeEnvironment.getApplication();
        V1Controller controller = new V1Controller();
        Profile legacy = new Profile(3.8952, "Old", null, Arrays.asList(
                new IntRange(33300, 33500), new IntRange(24200, 33500), new IntRange(40000, 41000)));
        // Turns on the legacy flag that, going by the assertions below, becomes both speed-off and
        // auto-mute in the converted flags.
        legacy.getDeviceFlags().setBit4(true);

        ProfileTransformer transformer = new ProfileTransformer();
        Profile moved = transformer.transformProfile(context, controller, legacy);

        assertEquals(4.1, moved.getFirmwareVersion(), 0);
        // The 40000–41000 input range has no counterpart in the expected list, and the list also
        // holds more ranges than the input.
        assertEquals(Arrays.asList(new IntRange(23910, 24250), new IntRange(33398, 33500),
                new IntRange(24200, 24252), new IntRange(33398, 33500)), moved.getIntervals());
        AutoMuteController flags = (AutoMuteController) moved.getDeviceFlags();
        assertTrue(flags.isSpeedOff() && flags.isAutoMuteEnabled());
        // The transformer keeps a warning after changing the profile; only its presence is
        // checked.
        assertNotNull(transformer.getWarning());

        // A second pass over the result returns the very same instance.
        assertSame(moved, transformer.transformProfile(context, controller, moved));
    }
}
