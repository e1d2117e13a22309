package com.talvero.controllers;

import com.talvero.R;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.callbacks.Connection;

import app.profile.Profile;
import app.profile.ProfileData;

import app.radar.model.BoxState;
import app.radar.model.SweepDefinition;

import app.io.DebugLog;
import app.io.RadarUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Read a profile from a V1 through a {@link Connection}.
 */
public class V1ProfileReader {
    /**
     * Results are always posted to the main looper so callbacks run on the UI thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    public AtomicBoolean busy = new AtomicBoolean(false);
    public AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * Construct a reader for later use.
     */
    public V1ProfileReader() {
    }

    // -- Public Classes

    /**
     * ReadCallback provides a mechanism for receiving the results of the read from an external
     * object.
     */
    public interface ReadCallback {
        /**
         * Handle a result delivered by the {@link V1ProfileReader}.
         * @param result Read profile, or {@code null} if the read failed.
         * @param success {@code true} if the profile and its SAVVY status were read.
         * @param note A human-readable message describing a failed read; this may be {@code null}.
         */
        void onResult(@Nullable Profile result, boolean success, @Nullable String note);
    }

    // -- Static Methods

    /**
     * Send the reading result to the callback method.
     * @param callback Callback receiving the resulting {@link Profile Profile}.
     * @param profile The {@link Profile} instance containing the settings read from the V1,
     *                or {@code null} if an error occurred.
     * @param success {@code true} if the reading was successful, false otherwise.
     * @param note Text note associated with the result.
     */
    public static void dispatchResult(ReadCallback callback, Profile profile, boolean success, String note) {
        callback.onResult(profile, success, note);
    }

    // -- Public Methods

    /**
     * Cancel the read; later results are ignored.
     */
    public void cancel() {
        // Every step checks this flag first, so a late response after cancellation is dropped.
        cancelled.set(true);
    }

    /**
     * Stop the profile read; any response from the V1 will be ignored and pending results are
     * dropped. Calling {@link #readUserBytes(Context, double, Connection, ReadCallback)} resets
     * this state.
     */
    public void stop() {
        cancel();
        busy.set(false);
        // Removing pending messages drops a result already posted but not yet delivered.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Report the communication error if any, and mark the state as complete.
     * @param errorNote Potential error note.
     * @param callback Upstream callback; this will be called with a {@code null} profile and a
     *                 {@code false} success status whenever {@code errorNote} is not {@code null}.
     * @param logNote Message that is logged and delivered to the callback.
     */
    public final boolean reportErrorIfAny(@Nullable String errorNote, @NonNull ReadCallback callback, String logNote) {
        // Don't send an error note if there is no error.
        if (null == errorNote) {
            return false;
        }

        DebugLog.logDebug("V1ProfileReader", logNote);
        // The logged note, not errorNote, is the note passed to the callback.
        finishRead(callback, null, false, logNote);
        return true;
    }

    public final void handleSavvyStatus(Connection connection, ReadCallback callback, List<SweepDefinition> sweepDefinitions, double firmwareVersion, byte[] decodedBytes, BoxState boxState, String errorNote) {
        if (cancelled.get()) {
            return;
        }

        // The read goes ahead only when the connection is available and not in demo mode, the
        // same rule readUserBytes checks before starting.
        if (connection.isAvailable() && !connection.isSearching()) {
            List ranges = new ArrayList<>();
            for (SweepDefinition sweepDefinition : sweepDefinitions) {
                // Sweeps carrying the range flag are left out of the profile's ranges.
                if (!sweepDefinition.hasRangeFlag()) {
                    ranges.add(sweepDefinition.range);
                }
            }

            // Build the profile from the data read from the V1.
            Profile profile = new Profile(firmwareVersion, "", decodedBytes, ranges);
            ProfileData savvyStatus = new ProfileData();

            // Defaults used when no SAVVY status is received.
            savvyStatus.unitConversion = true;
            savvyStatus.thresholdOverride = false;
            savvyStatus.unmuteEnabled = true;
            // Used when no box state arrives; a received state overrides speed, mute and notify
            // but leaves savvyEnabled true.
            savvyStatus.speedThreshold = 55;

            if (null != boxState) {
                // The box reports speed in kilometres, stored here as miles.
                savvyStatus.speedThreshold = RadarUtils.kmToMiles(boxState.getSpeed());
                savvyStatus.thresholdOverride = boxState.isThresholdOverride();
                savvyStatus.unmuteEnabled = boxState.isUnmuteEnabled();
                savvyStatus.savvyCount = boxState.savvyCount;
                DebugLog.logDebug("V1ProfileReader", String.format("Received SAVVY status: \n%s", savvyStatus.toString()));
            }

            else {
                DebugLog.logDebug("V1ProfileReader", "SAVVY Status timeout");
            }

            profile.setSavvyStatus(savvyStatus);
            // A profile is still delivered after a SAVVY timeout, but with success set to false.
            finishRead(callback, profile, null != boxState, null);
        }

        else {
            finishRead(callback, null, false, "App not connected to a V1!");
        }
    }

    public final void requestSavvyStatus(ReadCallback callback, Connection connection, double firmwareVersion, byte[] decodedBytes, List<SweepDefinition> sweepDefinitions, String errorMessage) {
        if (cancelled.get()) {
            return;
        }

        // The note from the sweep query is treated as the error; any non-null note ends the read.
        if (reportErrorIfAny(errorMessage, callback, "Failed to read the V1's sweep data!")) {
            return;
        }

        DebugLog.logDebug("V1ProfileReader", "requesting savvy status");
        connection.querySavvyStatus((BoxState boxState, String note) -> {
            handleSavvyStatus(connection, callback, sweepDefinitions, firmwareVersion, decodedBytes, boxState, note);
        });

    }

    public final void requestSweepDefinitions(ReadCallback callback, Connection connection, double firmwareVersion, byte[] decodedBytes, String errorMessage) {
        if (cancelled.get()) {
            return;
        }

        // A non-null note from the user-bytes query ends the read before sweeps are requested.
        if (reportErrorIfAny(errorMessage, callback, "Failed to read the V1's user settings!")) {
            return;
        }

        DebugLog.logDebug("V1ProfileReader", "requesting sweep definitions");
        connection.querySweepDefinitions((List<SweepDefinition> sweepDefinitions, String note) -> {
            requestSavvyStatus(callback, connection, firmwareVersion, decodedBytes, sweepDefinitions, note);
        });
    }

    public final void finishRead(ReadCallback callback, Profile profile, boolean success, String note) {
        // Once cancelled no result is delivered, including error results.
        if (cancelled.get()) {
            return;
        }

        // stop sets the cancelled flag, so any later step or second finishRead is ignored; the
        // result is posted after the handler is cleared.
        stop();
        handler.post(() -> {
            dispatchResult(callback, profile, success, note);
        });
    }

    /**
     * Read the user bytes, the sweep definitions and the SAVVY status from the V1 and build a
     * {@link Profile Profile} from them. The result is delivered to the {@link ReadCallback} on
     * the main thread; if the connection cannot be used, a {@code null} profile and a
     * {@code false} status are delivered.
     *
     * @param context         Context to use to access string resources.
     * @param firmwareVersion Value passed to the created {@link Profile}.
     * @param connection      Connection used to read the data from the V1.
     * @param callback        Callback used to communicate results to the caller.
     */
    public void readUserBytes(@NonNull Context context, double firmwareVersion, @NonNull Connection connection, @NonNull ReadCallback callback) {
        // Clearing the cancel flag lets a reader be reused after stop or an earlier finished read,
        // including for the error below, which passes through finishRead.
        cancelled.set(false);
        if (!connection.isAvailable() || connection.isSearching()) {
            // The connection cannot be used for a read right now.
            finishRead(callback, null, false, context.getString(R.string.error_profile_read_unavailable));
            return;
        }

        busy.set(true);
        DebugLog.logDebug("V1ProfileReader", "requesting userBytes");
        connection.queryUserBytes((userBytes, note) -> {
            requestSweepDefinitions(callback, connection, firmwareVersion, userBytes, note);
        });
    }
}
