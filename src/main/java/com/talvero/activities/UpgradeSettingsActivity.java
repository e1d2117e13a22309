/*
 * Shows the upgrade settings screen. It binds a SettingsViewModel, scoped to this activity through
 * ViewModelProvider so it survives configuration changes, and sets up the toolbar with an up
 * button.
 */
package com.talvero.activities;

import com.talvero.R;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import app.binding.SettingsBinding;

import app.upgrade2.SettingsViewModel;

import androidx.appcompat.app.ActionBar;
import androidx.databinding.DataBindingUtil;

import app.bluetooth.BaseActivity;

public class UpgradeSettingsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SettingsBinding binding = DataBindingUtil.setContentView(this,
                R.layout.activity_upgrade_settings);
        binding.setViewModel(new ViewModelProvider(this)
                .get(SettingsViewModel.class));

        setupToolbar(binding.toolbar);
        ActionBar ab = getSupportActionBar();
        // getSupportActionBar returns null when no action bar is installed, so the up-button setup
        // is skipped in that case.
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
    }
}
