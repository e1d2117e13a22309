/*
 * Puts the shared profile-options screen under the K muting title and binds no options to it.
 */
package com.talvero.activities;

import android.os.Bundle;

import com.talvero.R;

/**
 * K muting of a profile for firmware before 4.1. The code names none of the older flags that hold
 * it, so this screen shows the profile and hands it back to the profile editor unchanged.
 */
public class KMutingSettingsActivity extends ProfileOptionsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        onCreate(savedInstanceState, R.string.k_muting);
    }

    /**
     * Empty, so no option view is filled and the profile goes back to the editor unedited.
     */
    @Override
    public void bindOptions() {
    }
}
