/*
 * Binds two checkboxes and the number field of the shared options layout to the ProfileData that
 * getSettings returned. Each listener writes its change into that object at once, so there is no
 * separate save step. Whatever is in the profile when the screen is left is what the base class
 * hands back.
 */
package com.talvero.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.talvero.R;

import app.profile.ProfileData;

/**
 * SAVVY settings of the profile being edited: the speed threshold (as stored, in mph while the
 * settings' unit conversion is on), whether it overrides the unit's own, and unmuting. Leaving the
 * screen hands the profile back to the profile editor.
 */
public class SAVVYSettingsActivity extends ProfileOptionsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        onCreate(savedInstanceState, R.string.savvy_settings);
    }

    @Override
    public void bindOptions() {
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
        // The field starts with the stored number. setText runs before the watcher is added, so
        // this first value is not parsed back.
        speed.setText(String.valueOf(savvy.speedThreshold));
        speed.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Each keystroke parses the whole text. For example, typing 55 stores 5 and
                    // then 55, and clearing the field afterwards leaves 55 stored.
                    savvy.speedThreshold = Integer.parseInt(s.toString());
                } catch (NumberFormatException e) {
                    // An empty or partial entry keeps the last number.
                }
            }
        });
        speed.setVisibility(View.VISIBLE);
    }
}
