package com.talvero.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.talvero.R;

import app.profile.Profile;
import app.radar.model.AutoMuteController;
import app.radar.model.DeviceFlags;

/**
 * Mute controls of the profile being edited: the auto-mute switch of firmware 4.1 and later
 * (older flags have none). Leaving the screen hands the profile back to the profile editor.
 */
public class MuteControlsActivity extends AppCompatActivity {
    private static final String EXTRA_PROFILE = "com.talvero.controllers.profile.EXTRA_PROFILE";
    public Profile profile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_options);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.mute_controls);
        profile = (savedInstanceState != null ? savedInstanceState : getIntent().getExtras()).getParcelable(EXTRA_PROFILE);
        ((TextView) findViewById(R.id.profile_options_name)).setText(profile.getName());
        DeviceFlags flags = profile.getDeviceFlags();
        CheckBox autoMute = findViewById(R.id.profile_option_first);
        autoMute.setText(R.string.auto_mute);
        if (flags instanceof AutoMuteController) {
            autoMute.setChecked(((AutoMuteController) flags).isAutoMuteEnabled());
            autoMute.setOnCheckedChangeListener((button, checked) -> ((AutoMuteController) flags).setAutoMuteEnabled(checked));
            autoMute.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_PROFILE, profile);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_PROFILE, profile));
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
