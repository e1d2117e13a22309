package com.talvero.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.talvero.R;

import app.profile.Profile;

/**
 * K muting of a profile for firmware before 4.1. The code names none of the older flags that hold
 * it, so this screen shows the profile and hands it back to the profile editor unchanged.
 */
public class KMutingSettingsActivity extends AppCompatActivity {
    private static final String EXTRA_PROFILE = "com.talvero.controllers.profile.EXTRA_PROFILE";
    public Profile profile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_options);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.k_muting);
        profile = (savedInstanceState != null ? savedInstanceState : getIntent().getExtras()).getParcelable(EXTRA_PROFILE);
        ((TextView) findViewById(R.id.profile_options_name)).setText(profile.getName());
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
