/*
 * Holds a group of alert-mode settings: an on/off switch, unmuting, one toggle per band and one
 * for laser, an mph flag, battery saver and a float speed threshold. load and the preferences
 * constructor read them, and save writes them all in one apply. copyFrom overwrites one instance
 * from another. A separate flag records whether the on-click explanation has been dismissed.
 */
package app.alerts3;

import android.content.Context;
import android.content.SharedPreferences;

public class EsavvySettings {

    public static EsavvySettings load(Context context) {
        // Uses the same file name as AlertSettings, so both classes read and write one preferences
        // file under different keys.
        final SharedPreferences prefs = context.getSharedPreferences("ValentinePreferences", Context.MODE_PRIVATE);
        return new EsavvySettings(prefs);
    }

    public static void save(Context context, EsavvySettings esavvySettings) {
        final SharedPreferences prefs = context.getSharedPreferences("ValentinePreferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("com.talvero.entities.SHARED_PREFERENCE_KEY_ESAVVY_ENABLED", esavvySettings.enabled);
        editor.putBoolean("com.talvero.entities.SHARED_PREFERENCE_KEY_ESAVVY_UNMUTTING", esavvySettings.unmuting);
        editor.putBoolean("com.talvero.entities.SHARED_PREFERENCE_KEY_ESAVVY_XBAND", esavvySettings.xBand);
        editor.putBoolean("com.talvero.entities.SHARED_PREFERENCE_KEY_ESAVVY_KUBAND", esavvySettings.kuBand);
        editor.putBoolean("com.talvero.entities.SHARED_PREFERENCE_KEY_ESAVVY_KBAND", esavvySettings.kBand);
        editor.putBoolean("com.talvero.entities.SHARED_PREFERENCE_KEY_ESAVVY_KABAND", esavvySettings.kaBand);
        editor.putBoolean("com.talvero.entities.SHARED_PREFERENCE_KEY_ESAVVY_LASER", esavvySettings.laser);
        editor.putBoolean("com.talvero.entities.SHARED_PREFERENCE_KEY_ESAVVY_MPH_ENABLED", esavvySettings.mphEnabled);
        editor.putBoolean("com.talvero.entities.SHARED_PREFERENCE_KEY_ESAVVY_BATTERY_SAVER", esavvySettings.batterySaver);
        editor.putFloat("com.talvero.entities.SHARED_PREFERENCE_KEY_ESAVVY_SPEEDTHRESH", esavvySettings.speedThreshold);
        // apply makes the values visible to a following load at once, while the disk write happens
        // in the background.
        editor.apply();
    }

    public static boolean isOnClickExplanationShown(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("ValentinePreferences", Context.MODE_PRIVATE);
        // The default is true, so this returns true until dismissOnClickExplanation stores false.
        return prefs.getBoolean("com.talvero.entities.SHARED_PREFERENCE_KEY_ESAVVY_ONCLICK_EXPLANATION",true);
    }

    public static void dismissOnClickExplanation(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("ValentinePreferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("com.talvero.entities.SHARED_PREFERENCE_KEY_ESAVVY_ONCLICK_EXPLANATION", false);
        editor.apply();
    }

    /**
     * These defaults match the fallbacks in the preferences constructor. Of the persisted flags,
     * only enabled, kaBand and batterySaver start false, and the threshold starts at 56.0.
     */
    public EsavvySettings() {
        enabled = false;
        unmuting = true;
        xBand = true;
        kaBand = false;
        kBand = true;
        kuBand = true;
        laser = true;
        mphEnabled = true;
        batterySaver = false;
        speedThreshold = 56.0F;
    }

    /**
     * The fields are read in a different order than save writes them, which is harmless because
     * each value is looked up by its own key.
     */
    public EsavvySettings(SharedPreferences prefs) {
        enabled = prefs.getBoolean("com.talvero.entities.SHARED_PREFERENCE_KEY_ESAVVY_ENABLED", false);
        batterySaver = prefs.getBoolean("com.talvero.entities.SHARED_PREFERENCE_KEY_ESAVVY_BATTERY_SAVER", false);
        unmuting = prefs.getBoolean("com.talvero.entities.SHARED_PREFERENCE_KEY_ESAVVY_UNMUTTING", true);
        speedThreshold = prefs.getFloat("com.talvero.entities.SHARED_PREFERENCE_KEY_ESAVVY_SPEEDTHRESH", 56.0F);
        mphEnabled = prefs.getBoolean("com.talvero.entities.SHARED_PREFERENCE_KEY_ESAVVY_MPH_ENABLED", true);
        xBand = prefs.getBoolean("com.talvero.entities.SHARED_PREFERENCE_KEY_ESAVVY_XBAND", true);
        kaBand = prefs.getBoolean("com.talvero.entities.SHARED_PREFERENCE_KEY_ESAVVY_KABAND", false);
        kBand = prefs.getBoolean("com.talvero.entities.SHARED_PREFERENCE_KEY_ESAVVY_KBAND", true);
        kuBand = prefs.getBoolean("com.talvero.entities.SHARED_PREFERENCE_KEY_ESAVVY_KUBAND", true);
        laser = prefs.getBoolean("com.talvero.entities.SHARED_PREFERENCE_KEY_ESAVVY_LASER", true);
    }

    /**
     * Copies every persisted field, but not ignoreLocation, which keeps this object's value.
     */
    public void copyFrom(EsavvySettings orig) {
        enabled = orig.enabled;
        unmuting = orig.unmuting;
        xBand = orig.xBand;
        kaBand = orig.kaBand;
        kBand = orig.kBand;
        kuBand = orig.kuBand;
        laser = orig.laser;
        mphEnabled = orig.mphEnabled;
        batterySaver = orig.batterySaver;
        speedThreshold = orig.speedThreshold;
    }

    /**
     * Each field down to speedThreshold maps to one preference key in save and in the preferences
     * constructor.
     */
    public boolean enabled;
    public boolean unmuting;
    public boolean xBand;
    public boolean kaBand;
    public boolean kBand;
    public boolean kuBand;
    public boolean laser;
    public boolean mphEnabled;
    public boolean batterySaver;
    public float speedThreshold;
    /** Read by the home screen; no screen sets it, so it stays false. */
    public boolean ignoreLocation;
}
