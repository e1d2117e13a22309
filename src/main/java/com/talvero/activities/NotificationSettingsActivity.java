/*
 * Static lookups with fixed answers that read neither stored preferences nor their arguments.
 */
package com.talvero.activities;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

import app.radar.model.Band;

/**
 * Notification settings the background service reads. No screen of the app stores other values, so
 * every band sounds the default notification tone and one alert notification stays shown at a
 * time (the service clears its alert notifications once more than this mode's count are shown).
 */
public class NotificationSettingsActivity {

    public static Uri getRingtoneUri(Band band, Context context) {
        // The same URI for every band, taken from RingtoneManager's system default.
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    public static int getNotificationMode(Context context) {
        // Constant 0, whatever context is passed.
        return 0;
    }
}
