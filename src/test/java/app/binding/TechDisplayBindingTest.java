/*
 * Binds the tech display layout to a TechDisplayViewModel. It checks that each switch mirrors its
 * own observable flag and that clicking one switch flips only that flag.
 */
package app.binding;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;

import com.talvero.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.upgrade2.TechDisplayViewModel;

@RunWith(RobolectricTestRunner.class)
public class TechDisplayBindingTest {

    @Test
    public void eachSwitchShowsAndWritesItsOwnFlag() {
        Application app = RuntimeEnvironment.getApplication();
        SwitchesBindingImpl binding = new SwitchesBindingImpl(null, LayoutInflater.from(app).inflate(R.layout.tech_display_layout, null));
        TechDisplayViewModel model = new TechDisplayViewModel(app);
        binding.setViewModel(model);
        model.flagC.set(true);
        model.loaded.set(true);
        ShadowLooper.idleMainLooper();
        assertTrue(binding.flagCSwitch.isChecked());
        assertFalse(binding.flagASwitch.isChecked());

        // Clicking turns A on while C keeps its value; the click on C then turns C off and leaves
        // A on, so no switch writes another switch's flag.
        binding.flagASwitch.performClick();
        assertTrue(model.flagA.get());
        assertTrue(model.flagC.get());
        binding.flagCSwitch.performClick();
        assertFalse(model.flagC.get());
        assertTrue(model.flagA.get());
    }
}
