package com.talvero.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talvero.database.V1ProfileDao;

import com.google.gson.Gson;

import app.profile.Profile;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * ProfileRegistry is responsible for dispatching database access requests to find, save and load
 * profiles through a {@link V1ProfileDao}.
 */
public class ProfileRegistry {
    /**
     * The one instance is created lazily in getInstance and holds the profiles loaded at that
     * time.
     */
    public static ProfileRegistry instance;

    public List<Profile> profiles;

    /**
     * Construct the registry.
     */
    public ProfileRegistry(Context context) {
        profiles = new ArrayList<>();
        List<Profile> loaded = loadProfiles(context);
        // The loaded list is copied into a mutable list so the registry can add, replace and
        // remove entries.
        profiles.addAll(loaded); // Copy
    }

    /**
     * Return a singleton reference to the profile registry.
     * @param context A context to use.
     * @return Reference to the profile registry.
     */
    public static synchronized ProfileRegistry getInstance(@NonNull Context context) {
        if (null == instance) {
            instance = new ProfileRegistry(context);
        }
        return instance;
    }


    /**
     * Deliver the {@code profile} to the {@code listener} if there is one.
     * @param listener Listener to deliver the result to.
     * @param profile Saved profile.
     */
    public static void notifyCallback(ProfileListener listener, Profile profile) {
        if (null != listener) {
            listener.applyProfile(profile);
        }
    }

    // -- Public Methods

    /**
     * Add the profile to the list of recent profiles stored in the shared preferences of the app.
     * @param context A context to use.
     * @param profile The profile; if this is {@code null}, has an empty name or
     *                {@code profile.isTemporary()}, then this method has no effect.
     */
    public void addRecentProfile(@NonNull Context context, final Profile profile) {
        // Temporary profiles and unnamed ones are never recorded among the recent profiles.
        if (null == profile ||  profile.getName().isEmpty() || profile.isTemporary()) {
            return;
        }

        SharedPreferences sharedPrefs = context.getSharedPreferences("ValentinePreferences", Context.MODE_PRIVATE);
        List<String> recentProfiles = new ArrayList<>();

        // Copy the previous recent profiles to the current list and push the most
        // recent profile to the beginning of the list.
        if (sharedPrefs.contains("com.talvero.controllers.SHAREDPREFS_RECENT_PROFILES")) {
            String stored = sharedPrefs.getString("com.talvero.controllers.SHAREDPREFS_RECENT_PROFILES", null);

            if (null != stored) {
                final Gson gson = new Gson();
                final Type type = new TypeToken<List<String>>() { }.getType();
                List<String> temp = gson.fromJson(stored, type);
                if (null != temp) {
                    recentProfiles.addAll(temp);
                }
            }
        }

        // Removing first keeps each name at most once, so reusing a profile moves it to the front.
        recentProfiles.remove(profile.getName());
        recentProfiles.add(0, profile.getName());
        // At most five names are kept; since one name is added per call, dropping the last entry
        // is enough.
        if (5 < recentProfiles.size()) {
            // Trim the tail of the list.
            recentProfiles.remove(recentProfiles.size() - 1);
        }

        // Format and write the list back to the shared preferences.
        final Gson gson = new Gson();
        String updated = gson.toJson(recentProfiles);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("com.talvero.controllers.SHAREDPREFS_RECENT_PROFILES", updated);
        editor.apply();
    }

    /**
     * Load all the profiles from the database.
     * @param context Context to use.
     * @return List of loaded profiles.
     */
    @NonNull
    public List<Profile> loadProfiles(@NonNull Context context) {
        return new V1ProfileDao(context).getAll();
    }

    /**
     * Delete the {@code profile}.
     * @param context Context to use.
     * @param profile Profile to delete.
     */
    public void removeProfile(@NonNull Context context, final Profile profile) {
        for (int index = profiles.size() - 1; index >= 0; --index) {
            Profile saved = profiles.get(index);
            // Entries are matched by name, not id, and only the first match from the end is
            // removed.
            if (saved.getName().equals(profile.getName())) {
                profiles.remove(index);
                break;
            }
        }

        removeRecentProfile(context, profile);
        new V1ProfileDao(context).deleteById(profile.getId());
    }

    /**
     * Find the profile matching the given {@code name}.
     * @param name Matching profile name.
     * @return The matching profile if one exists, otherwise {@code null}.
     */
    @Nullable
    public Profile findProfile(@NonNull CharSequence name) {
        for (int index = 0, limit = profiles.size(); index < limit; ++index) {
            Profile profile = profiles.get(index);
            // Matching is by exact, case-sensitive name; a CharSequence that is not a String never
            // equals a String here, so callers should pass a String.
            if (profile.getName().equals(name)) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Get the list of profile names with the default profile name inserted as the first element,
     * followed by the recent profiles and then all other profiles.
     * @param context Context to use for loading shared preferences.
     * @return New list of profile names.
     */
    @NonNull
    public List<String> getProfileNamesWithDefault(@NonNull Context context) {
        // A copy is taken because matched names are removed from it while building the output.
        List<String> names = new ArrayList<>(getProfileNames());
        List<String> output = new ArrayList<>(names.size());
        output.add("Factory Default Profile");


        // Search for recent profiles.
        SharedPreferences sharedPrefs = context.getSharedPreferences("ValentinePreferences", Context.MODE_PRIVATE);
        if (sharedPrefs.contains("com.talvero.controllers.SHAREDPREFS_RECENT_PROFILES")) {
            String stored = sharedPrefs.getString("com.talvero.controllers.SHAREDPREFS_RECENT_PROFILES", null);
            if (null != stored) {
                final Gson gson = new Gson();
                final Type type = new TypeToken<List<String>>() { }.getType();
                List<String> recentProfiles = gson.fromJson(stored, type);

                // Move the recent profiles from the names list to the output list.
                if (null != recentProfiles) {
                    // Output follows recent-list order; for example recent [B, A] with names [A,
                    // B, C] gives [Factory Default Profile, B, A, C]. Recent names no longer saved
                    // are skipped.
                    for (String value : recentProfiles) {
                        for (int index = 0; index < names.size(); ++index) {
                            String profile = names.get(index);
                            if (value.equals(profile)) {
                                output.add(names.remove(index));
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Put the rest of the names onto the end of the list.
        output.addAll(names);

        return output;
    }

    /**
     * Return a copy of the current list of profile names.
     * @return A copy of the current list of profile names.
     */
    @NonNull
    public List<String> getProfileNames() {
        List<String> names = new ArrayList<>(profiles.size());
        for (int index = 0; index < profiles.size(); ++index) {
            names.add(profiles.get(index).getName());
        }
        return names;
    }

    /**
     * Retrieve the list of all the in-memory {@link Profile Profile} objects.
     * @return The in-memory list of profiles itself, not a copy.
     */
    @NonNull
    public List<Profile> getProfiles() {
        return profiles;
    }

    /**
     * Replace the existing {@code profile} with the {@code replacement} profile, then save the
     * {@code replacement} profile.
     * @param context A context to use.
     * @param profile Profile to replace.
     * @param replacement Profile to save.
     * @param listener Listener to receive the saved profile.
     */
    public void replaceProfile(@NonNull Context context, @NonNull Profile profile, @NonNull Profile replacement, ProfileListener listener) {
        // The replacement takes the old id so the DAO save overwrites the stored entry.
        replacement.setId(profile.getId());
        // The old name is dropped from the recent list before the replacement is added, which puts
        // it first.
        removeRecentProfile(context, profile);
        addRecentProfile(context, replacement);

        // The in-memory list is updated before the save completes, even if that save later fails.
        for (int index = profiles.size() - 1; index >= 0; --index) {
            Profile saved = profiles.get(index);
            if (saved.getName().equals(profile.getName())) {
                profiles.set(index, replacement);
                break;
            }
        }

        // On failure the listener receives null through notifyCallback.
        new ProfileSaver().saveProfile(context, replacement, (self) -> notifyCallback(listener, self));
    }

    /**
     * Save the profile, then deliver it to the {@code callback}. Temporary profiles are delivered
     * without being saved.
     *
     * @param context  A context to use.
     * @param profile  Profile to save.
     * @param callback Listener that is called after the profile is saved.
     */
    public void saveAndNotify(@NonNull Context context, @NonNull Profile profile, ProfileListener callback) {
        // Temporary profiles skip both the database and the in-memory list and go straight to the
        // callback.
        if (profile.isTemporary()) {
            if (null != callback) {
                callback.applyProfile(profile);
            }
        }

        else {
            // The save result is upserted into memory; a failed save passes null, which
            // goes straight to the callback instead.
            new ProfileSaver().saveProfile(context, profile, (self) -> {
                if (null == self) {
                    notifyCallback(callback, null);
                } else {
                    upsertProfile(callback, self);
                }
            });
        }
    }

    /**
     * Insert or update the entry in memory.
     * @param listener Listener to deliver the result to.
     * @param profile Profile to insert.
     */
    public final void upsertProfile(ProfileListener listener, @NonNull Profile profile) {
        // Matching by name means a profile with an existing name replaces that entry instead of
        // adding a second one.
        boolean found = false;
        for (int index = 0; index < profiles.size(); ++index) {
            if (profiles.get(index).getName().equals(profile.getName())) {
                profiles.set(index, profile);
                found = true;
                break;
            }
        }

        if (!found) {
            profiles.add(profile);
        }

        if (null != listener) {
            listener.applyProfile(profile);
        }
    }

    /**
     * Remove a profile from the list of recent profiles stored in the shared preferences of the
     * app.
     * @param context Context to use.
     * @param profile Profile to be removed.
     */
    public void removeRecentProfile(@NonNull Context context, final Profile profile) {
        // The same guards as addRecentProfile apply, so nothing is removed for names that could
        // never have been added.
        if (null == profile || profile.getName().isEmpty() || profile.isTemporary()) {
            return;
        }

        SharedPreferences sharedPrefs = context.getSharedPreferences("ValentinePreferences", Context.MODE_PRIVATE);

        if (sharedPrefs.contains("com.talvero.controllers.SHAREDPREFS_RECENT_PROFILES")) {
            String stored = sharedPrefs.getString("com.talvero.controllers.SHAREDPREFS_RECENT_PROFILES", null);
            if (null != stored) {
                final Gson gson = new Gson();
                final Type type = new TypeToken<List<String>>() { }.getType();
                final List<String> recentProfiles = gson.fromJson(stored, type);

                if (null != recentProfiles) {
                    recentProfiles.remove(profile.getName());

                    // Format and write the list back to the shared preferences.
                    String updated = gson.toJson(recentProfiles);
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putString("com.talvero.controllers.SHAREDPREFS_RECENT_PROFILES", updated);
                    editor.apply();
                }
            }
        }
    }
}
