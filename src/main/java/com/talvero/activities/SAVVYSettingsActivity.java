package com.talvero.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.talvero.R;

import app.profile.Profile;
import app.profile.ProfileData;

/**
 * SAVVY settings of the profile being edited: the speed threshold (as stored, in mph while the
 * settings' unit conversion is on), whether it overrides the unit's own, and unmuting. Leaving the
 * screen hands the profile back to the profile editor.
 */
public class SAVVYSettingsActivity extends AppCompatActivity {
    private static final String EXTRA_PROFILE = "com.talvero.controllers.profile.EXTRA_PROFILE";
    public Profile profile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_options);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.savvy_settings);
        profile = (savedInstanceState != null ? savedInstanceState : getIntent().getExtras()).getParcelable(EXTRA_PROFILE);
        ((TextView) findViewById(R.id.profile_options_name)).setText(profile.getName());
        ProfileData savvy = profile.getSettings();
        CheckBox override = findViewById(R.id.profile_option_first);
        override.setText(R.string.savvy_threshold_override);
        override.setChecked(savvy.thresholdOverride);
        override.setOnCheckedChangeListener((button, checked) -> savvy.thresholdOverride = checked);
        override.setVisibility(View.VISIBLE);
        CheckBox unmute = findViewById(R.id.profile_option_second);
        unmute.setText(R.string.savvy_unmute);
        unmute.setChecked(savvy.unmuteEnabled);
        unmute.setOnCheckedChangeListener((button, checked) -> savvy.unmuteEnabled = checked);
        unmute.setVisibility(View.VISIBLE);
        EditText speed = findViewById(R.id.profile_option_number);
        speed.setText(String.valueOf(savvy.speedThreshold));
        speed.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    savvy.speedThreshold = Integer.parseInt(s.toString());
                } catch (NumberFormatException e) {
                    // An empty or partial entry keeps the last number.
                }
            }
        });
        speed.setVisibility(View.VISIBLE);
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
