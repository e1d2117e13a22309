/*
 * Has no layout of its own: onCreate launches the system app-notification page for this package
 * and finishes at once, so leaving that page returns to the screen that opened this one.
 */
package com.talvero.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

/**
 * The "Notification" settings entry. Since Android O the system keeps the app's notification
 * settings, so this screen opens the system page for the app and closes.
 */
public class OreoNotificationSettingsActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivity(intent);
        finish();
    }
}
