/*
 * Holds audio playback preferences, which are on/off, demo audio, ducking, forced speaker output
 * and two volumes, stored in the context's default SharedPreferences. load builds an instance
 * through the preferences constructor. The setters change fields in memory only, and save or write
 * persists them. A separate static pair reads and writes the audio explanation dialog flag.
 */
package app.alerts3;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AudioSettings {

    public static AudioSettings load(Context context) {
        // Uses the default preferences file, not the named file that AlertSettings and
        // EsavvySettings use.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return new AudioSettings(preferences);
    }

    public static void write(Context context, AudioSettings settings) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("AUDIO_ENABLED", settings.getAudioEnabled());
        editor.putBoolean("DEMO_AUDIO_ENABLED", settings.getDemoAudioEnabled());
        editor.putBoolean("ALLOW_DUCKING", settings.allowDucking);
        editor.putBoolean("FORCE_AUDIO_THROUGH_SPEAKERS", settings.getForceAudioThroughSpeakers());
        editor.putFloat("MAIN_AUDIO_VOLUME", settings.getMainAudioVolume());
        editor.putFloat("MUTED_AUDIO_VOLUME", settings.getMutedAudioVolume());
        // commit writes synchronously on the calling thread before returning, unlike the apply
        // used by setFunctionalityExplanationShown.
        editor.commit();
    }

    public static boolean isFunctionalityExplanationShown(Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns false until setFunctionalityExplanationShown stores a value.
        return preferences.getBoolean("AUDIO_FUNCTIONALITY_EXPLANATION_DIALOG", false);
    }

    public static void setFunctionalityExplanationShown(Context context, boolean shown) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("AUDIO_FUNCTIONALITY_EXPLANATION_DIALOG", shown);
        editor.apply();
    }

    /**
     * Missing keys fall back to audio on, demo audio off, ducking allowed, speakers forced, a main
     * volume of 0.75 and a muted volume of 0.45. The keys match the ones write uses, so a write
     * followed by load round-trips every field.
     */
    public AudioSettings(SharedPreferences preferences) {
        audioEnabled = preferences.getBoolean("AUDIO_ENABLED", true);
        demoAudioEnabled = preferences.getBoolean("DEMO_AUDIO_ENABLED", false);
        allowDucking = preferences.getBoolean("ALLOW_DUCKING", true);
        forceAudioThroughSpeakers = preferences.getBoolean("FORCE_AUDIO_THROUGH_SPEAKERS", true);
        mainAudioVolume = preferences.getFloat("MAIN_AUDIO_VOLUME", 0.75F);
        mutedAudioVolume = preferences.getFloat("MUTED_AUDIO_VOLUME", 0.45F);
    }

    public boolean audioEnabled;
    public boolean demoAudioEnabled;
    public boolean allowDucking;
    public boolean forceAudioThroughSpeakers;
    public float mainAudioVolume;
    public float mutedAudioVolume;

    public boolean getAllowDucking() {
        return allowDucking;
    }

    public float getMainAudioVolume() { return mainAudioVolume; }

    public float getMutedAudioVolume() { return mutedAudioVolume; }

    public boolean getAudioEnabled() { return audioEnabled; }

    public boolean getDemoAudioEnabled() { return demoAudioEnabled; }

    public boolean getForceAudioThroughSpeakers() {
        return forceAudioThroughSpeakers;
    }

    public void save(Context context) {
        write(context, this);
    }

    public void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
    }

    public void setDemoAudioEnabled(boolean enabled) {
        demoAudioEnabled = enabled;
    }

    public void setAllowDucking(boolean allowed) {
        allowDucking = allowed;
    }

    public void setForceAudioThroughSpeakers(boolean enabled) {
        forceAudioThroughSpeakers = enabled;
    }

    /**
     * Stores the value as given, with no range check here.
     */
    public void setMainAudioVolume(float volume) {
        mainAudioVolume = volume;
    }

    public void setMutedAudioVolume(float volume) {
        mutedAudioVolume = volume;
    }
}
