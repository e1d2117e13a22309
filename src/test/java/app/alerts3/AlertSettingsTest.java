/*
 * Reads alert settings from preferences, checks the defaults, then changes per-band and laser
 * choices. It verifies that saving and reloading gives an equal object, and so does writing to and
 * reading from a Parcel.
 */
package app.alerts3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import app.band.Band;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlertSettingsTest {

    @Test
    public void perBandChoicesAreSavedAndParcelled() {
        Context context = RuntimeEnvironment.getApplication();
        AlertSettings settings = AlertSettings.readPreferences(context);
        assertTrue(settings.getAlertByBand(Band.Ka.toString()));
        assertFalse(settings.getAlertByBand(Band.X.toString()));

        // Bands are passed by their toString() name, not as Band values.
        settings.setAlertByBand(Band.X.toString(), true);
        settings.setInBoxByBand(Band.Ka.toString(), false);
        settings.setNotifyOnLaserAlert(true);
        settings.save(context);

        AlertSettings loaded = AlertSettings.readPreferences(context);
        assertEquals(settings, loaded);

        Parcel parcel = Parcel.obtain();
        loaded.writeToParcel(parcel, 0);
        // The read position must be rewound to 0 after writing, or createFromParcel would start
        // reading at the end of the data.
        parcel.setDataPosition(0);
        assertEquals(settings, AlertSettings.CREATOR.createFromParcel(parcel));
    }

    @Test
    public void unknownBandIsRefused() {
        AlertSettings settings = AlertSettings.readPreferences(RuntimeEnvironment.getApplication());
        // The name of Ka_Hi is refused by the per-band setter; any RuntimeException subclass
        // satisfies the assertion.
        assertThrows(RuntimeException.class, () -> settings.setAlertByBand(Band.Ka_Hi.toString(), true));
    }
}
