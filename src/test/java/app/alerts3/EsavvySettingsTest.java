/*
 * Saves changed settings through EsavvySettings.save and loads them back, comparing the float
 * threshold within 0.001. It also checks that the app-name string resource resolves through the
 * library's R class.
 */
package app.alerts3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EsavvySettingsTest {

    @Test
    public void savedSettingsAreLoadedBack() {
        Context context = RuntimeEnvironment.getApplication();
        EsavvySettings settings = EsavvySettings.load(context);
        assertFalse(settings.enabled);
        settings.enabled = true;
        settings.kaBand = true;
        settings.speedThreshold = 72.5F;
        // save is static and takes the object, so the fields set above reach preferences only
        // through this call.
        EsavvySettings.save(context, settings);

        EsavvySettings loaded = EsavvySettings.load(context);
        assertTrue(loaded.enabled);
        assertTrue(loaded.kaBand);
        assertEquals(72.5F, loaded.speedThreshold, 0.001F);
        assertEquals("Talvero", context.getString(com.talvero.R.string.app_name));
    }
}
