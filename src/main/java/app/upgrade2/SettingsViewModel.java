package app.upgrade2;

import app.upgrade.UpgradeUtils;

import state.BoolState;

import android.app.Application;
import android.widget.CompoundButton;

import androidx.lifecycle.AndroidViewModel;

/**
 * Both switches start from the stored upgrade preferences read at construction.
 */
public class SettingsViewModel extends AndroidViewModel {
    public final BoolState wifiOnly;
    public final BoolState checkOnLaunch;

    public SettingsViewModel(Application application){
        super(application);
        wifiOnly = new BoolState(UpgradeUtils.isWifiOnly(application));
        checkOnLaunch = new BoolState(UpgradeUtils.isUpgradeCheckOnLaunch(application));
    }

    /**
     * Writes straight to the stored preference; the BoolState fields are not updated here.
     */
    public void onCheckOnLaunchChanged(CompoundButton button, boolean checked){
        UpgradeUtils.setUpgradeCheckOnLaunch(button.getContext(), checked);
    }
    public void onWifiOnlyChanged(CompoundButton button, boolean checked){
        UpgradeUtils.setWifiOnly(button.getContext(), checked);
    }

}
