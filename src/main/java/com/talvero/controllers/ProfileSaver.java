package com.talvero.controllers;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import com.talvero.database.V1ProfileDao;

import app.profile.Profile;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ProfileSaver is responsible for saving a single {@link Profile Profile} to disk with the help of
 * a {@link V1ProfileDao}.
 */
public class ProfileSaver {
    public SaveTask saveTask;

    /**
     * Create a new saver for use in saving {@link Profile Profile} objects to disk.
     */
    public ProfileSaver() { }

    // -- Public Methods

    /**
     * Save the {@code profile} to disk on a background thread, then deliver the saved profile, or
     * {@code null} if saving failed, to the {@code listener}.
     * @param context Context to use.
     * @param profile Profile to save.
     * @param listener Listener to receive the results.
     */
    public void saveProfile(@NonNull Context context, @NonNull Profile profile, @NonNull ProfileListener listener) {
        // Only the most recent task is kept in saveTask; an earlier task started by the same saver
        // is not cancelled.
        saveTask = new SaveTask(context, listener);
        // Each save creates its own cached pool, so separate saves do not wait on each other.
        ExecutorService pool = Executors.newCachedThreadPool();
        saveTask.executeOnExecutor(pool, profile);
    }

    // -- Class Definition

    /**
     * SaveTask is a background {@link AsyncTask} used to save the profile info to disk.
     */
    public static class SaveTask extends AsyncTask<Profile, Void, Profile> {
        public ProfileListener callback;
        public Context appContext;

        public SaveTask(@NonNull Context context, @Nullable ProfileListener noticeBoard) {
            callback = noticeBoard;
            // The application context is kept so the task does not hold on to an activity.
            appContext = context.getApplicationContext();
        }

        @WorkerThread
        @Override
        public Profile doInBackground(Profile... profiles) {
            final Profile tempProfile = profiles[0];

            // Save the profile to disk.
            V1ProfileDao dao = new V1ProfileDao(appContext);
            // A failed DAO save yields null, and the listener receives null instead of the
            // profile.
            if (!dao.save(tempProfile)) {
                return null;
            }

            return tempProfile;
        }

        @UiThread
        @Override
        public void onPostExecute(Profile bundle) {
            deliverResult(bundle);
        }

        @UiThread
        public void deliverResult(Profile bundle) {
            // A cancelled task skips the callback; clearing it afterwards ensures it is invoked at
            // most once.
            if (!isCancelled() && null != callback) {
                callback.applyProfile(bundle);
            }
            callback = null;
        }
    }
}
