/*
 * Binds the first option checkbox straight to the profile's device flags, so toggling it edits the
 * same profile object that the base class returns when the screen is left.
 */
package com.talvero.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.talvero.R;

import app.radar.model.AutoMuteController;
import app.radar.model.DeviceFlags;

/**
 * Mute controls of the profile being edited: the auto-mute switch of firmware 4.1 and later
 * (older flags have none). Leaving the screen hands the profile back to the profile editor.
 */
public class MuteControlsActivity extends ProfileOptionsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        onCreate(savedInstanceState, R.string.mute_controls);
    }

    @Override
    public void bindOptions() {
        DeviceFlags flags = profile.getDeviceFlags();
        CheckBox autoMute = findViewById(R.id.profile_option_first);
        autoMute.setText(R.string.auto_mute);
        // Only flags that implement AutoMuteController get the box. For other flags it stays
        // unbound and keeps whatever visibility the layout gives it.
        if (flags instanceof AutoMuteController) {
            autoMute.setChecked(((AutoMuteController) flags).isAutoMuteEnabled());
            autoMute.setOnCheckedChangeListener((button, checked) -> ((AutoMuteController) flags).setAutoMuteEnabled(checked));
            autoMute.setVisibility(View.VISIBLE);
        }
    }
}
