/*
 * Exposes two upgrade preferences as observable booleans read once at construction, and saves
 * switch changes back to the stored preferences through UpgradeUtils.
 */
package app.upgrade2;

import app.upgrade.UpgradeUtils;

import androidx.databinding.ObservableBoolean;

import android.app.Application;
import android.widget.CompoundButton;

import androidx.lifecycle.AndroidViewModel;

public class SettingsViewModel extends AndroidViewModel {
    public final ObservableBoolean wifiOnly;
    public final ObservableBoolean checkOnLaunch;

    public SettingsViewModel(Application application){
        super(application);
        // Both values are read only here, so a preference changed later, including by the handlers
        // below, shows up only in a newly created model.
        wifiOnly = new ObservableBoolean(UpgradeUtils.isWifiOnly(application));
        checkOnLaunch = new ObservableBoolean(UpgradeUtils.isUpgradeCheckOnLaunch(application));
    }

    /**
     * Writes straight to the stored preference; the ObservableBoolean fields are not updated here.
     */
    public void onCheckOnLaunchChanged(CompoundButton button, boolean checked){
        UpgradeUtils.setUpgradeCheckOnLaunch(button.getContext(), checked);
    }
    public void onWifiOnlyChanged(CompoundButton button, boolean checked){
        UpgradeUtils.setWifiOnly(button.getContext(), checked);
    }

}
