/*
 * Copies every profile that ProfileDao loads into V1ProfileDao when the legacy database file
 * exists. It then sets the migrated flag whether or not anything was copied, and finishes at once
 * without setting a view. The static checks let callers decide beforehand whether to start it, and
 * isLegacyMigrated reads the flag this activity writes.
 */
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

    /** True on a fresh install, one with no legacy database to migrate (Splash stores it as freshInstall). */
    public static boolean needsMigration(Context context) {
        return !context.getDatabasePath("ValentineDatabase").exists();
    }

    /** True when the legacy database holds profiles for the current database to take. */
    public static boolean hasNewDatabase(Context context) {
        // needsMigration is checked first, so the legacy profiles are loaded only when that file
        // exists. An existing database with no profiles counts as false.
        return !needsMigration(context) && !new ProfileDao(context).loadAllProfiles(true).isEmpty();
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
        // Written even when no legacy file was found, so the flag means the step ran, not that any
        // profiles moved.
        getSharedPreferences("ValentinePreferences", MODE_PRIVATE).edit().putBoolean(KEY_MIGRATED, true).apply();
        finish();
    }
}
