/*
 * Binds the upgrade settings layout to a SettingsViewModel and checks both directions. A change to
 * a model field moves its switch and is persisted, and a switch click writes only its own
 * preference; both are read back through UpgradeUtils.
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

import app.upgrade.UpgradeUtils;
import app.upgrade2.SettingsViewModel;

@RunWith(RobolectricTestRunner.class)
public class SettingsBindingTest {

    @Test
    public void switchesShowTheModelAndWriteTheirOwnSetting() {
        Application app = RuntimeEnvironment.getApplication();
        // The binding is built directly over an inflated layout, with a null binding component.
        SettingsBindingImpl binding = new SettingsBindingImpl(null, LayoutInflater.from(app).inflate(R.layout.activity_upgrade_settings, null));
        SettingsViewModel model = new SettingsViewModel(app);
        binding.setViewModel(model);
        ShadowLooper.idleMainLooper();
        // The first switch is check-on-launch (on by default), the second Wi-Fi only (off).
        assertTrue(binding.firstSwitch.isChecked());
        assertFalse(binding.secondSwitch.isChecked());

        model.checkOnLaunch.set(false);
        ShadowLooper.idleMainLooper();
        assertFalse(binding.firstSwitch.isChecked());
        // Setting the model field alone also updated the stored preference.
        assertFalse(UpgradeUtils.isUpgradeCheckOnLaunch(app));

        binding.secondSwitch.performClick();
        assertTrue(UpgradeUtils.isWifiOnly(app));
        // Clicking the second switch left the check-on-launch preference at false.
        assertFalse(UpgradeUtils.isUpgradeCheckOnLaunch(app));
    }
}
