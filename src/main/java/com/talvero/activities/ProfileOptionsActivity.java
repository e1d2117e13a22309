/*
 * Base class for the profile sub-screens. Each subclass calls the two-argument onCreate from its
 * own onCreate; that method sets up the shared layout and toolbar, restores the profile and then
 * calls bindOptions. Subclasses edit the profile field in place, onSaveInstanceState keeps it
 * across recreation, and both Back and Up return it to the caller.
 */
package com.talvero.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.talvero.R;

import app.bluetooth.BaseActivity;
import app.profile.Profile;

/**
 * The profile editor's sub-screens: each edits the profile it is given under EXTRA_PROFILE and,
 * when left, hands it back under the same key with RESULT_OK.
 */
public abstract class ProfileOptionsActivity extends BaseActivity {
    private static final String EXTRA_PROFILE = "com.talvero.controllers.profile.EXTRA_PROFILE";
    public Profile profile;

    /** Shows the profile's options in the views of activity_profile_options. */
    public abstract void bindOptions();

    public void onCreate(Bundle savedInstanceState, int titleRes) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_options);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(titleRes);
        // A saved state takes precedence over the launch intent, so edits survive recreation. On a
        // first start the intent must carry the profile under EXTRA_PROFILE, because getName is
        // called on it right away.
        profile = (savedInstanceState != null ? savedInstanceState : getIntent().getExtras()).getParcelable(EXTRA_PROFILE);
        ((TextView) findViewById(R.id.profile_options_name)).setText(profile.getName());
        bindOptions();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_PROFILE, profile);
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so Back and Up both
        // deliver RESULT_OK with the edited profile.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_PROFILE, profile));
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
