package com.talvero.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.talvero.database.ProfileDao;
import com.talvero.database.V1ProfileDao;

import java.util.List;

import app.profile.Profile;

/**
 * Moves the profiles of the legacy database ("ValentineDatabase") into the current profile
 * database ("V1connection.DB"), records that it did so, and returns to the splash screen.
 */
public class MigrateActivity extends AppCompatActivity {
    private static final String KEY_MIGRATED = "com.talvero.LEGACY_DATABASE_MIGRATED";

    /** True while a legacy database exists that has not been migrated. */
    public static boolean needsMigration(Context context) {
        return context.getDatabasePath("ValentineDatabase").exists() && !isLegacyMigrated(context);
    }

    public static boolean hasNewDatabase(Context context) {
        return context.getDatabasePath("V1connection.DB").exists();
    }

    public static boolean isLegacyMigrated(Context context) {
        return context.getSharedPreferences("ValentinePreferences", MODE_PRIVATE).getBoolean(KEY_MIGRATED, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getDatabasePath("ValentineDatabase").exists()) {
            @SuppressWarnings("unchecked")
            List<Profile> profiles = new ProfileDao(this).loadAllProfiles(true);
            new V1ProfileDao(this).insertAll(profiles);
        }
        getSharedPreferences("ValentinePreferences", MODE_PRIVATE).edit().putBoolean(KEY_MIGRATED, true).apply();
        finish();
    }
}
