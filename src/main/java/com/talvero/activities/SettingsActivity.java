package com.talvero.activities;

import com.talvero.R;
import app.dialogs.AlertDialogFragment;
import app.dialogs.AudioAdjusterDialog;
import app.dialogs.VolumeSettingsDialog;

import app.io.V1Controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvero.controllers.DeviceManager;

import app.base.BaseDialogFragment;

import java.util.Arrays;

import app.adapters.StringListAdapter;

import androidx.appcompat.app.ActionBar;

import app.bluetooth.BaseActivity;

import app.bluetooth.ConnectionState;

/**
 * Activity for displaying app settings and configuration options.
 * 
 * This activity provides access to various settings categories including
 * audio settings, background mode, notifications, and other app preferences.
 */
public class SettingsActivity extends BaseActivity {
    /** RecyclerView for displaying settings list */
    public RecyclerView recyclerView;

    /** Handler for delayed operations */
    public Handler handler;

    /** Dialog tag for V1 Gen2 volume upgrade dialog */
    private static final String UPGRADE_V1_GEN2_VOLUME_DIALOG_TAG = "com.talvero.activities.SettingsActivity.UPGRADE_V1_GEN2_VOLUME_DIALOG_TAG";

    /**
     * Called when the connection state changes.
     * Removes the V1 audio settings dialog and refreshes the settings list.
     * 
     * @param newState The new connection state
     * @param deviceIsConnected Flag passed along with the new state
     */
    @Override
    public void onConnectionStateChanged(
            ConnectionState newState,
            boolean deviceIsConnected)
    {
        // The base class handles the state change first; the refresh below reads device state that
        // may have just changed.
        super.onConnectionStateChanged(newState, deviceIsConnected);
        // The volume adjuster was opened for the device as it was connected, so it is closed
        // whenever the connection state moves.
        dismissDialog("com.talvero.activities.V1_AUDIO_SETTINGS");
        // Refresh the list, since its items depend on the connection state.
        populateSettingsList();
    }

    @Override
    public void onButtonClicked(BaseDialogFragment dialogFragment, DialogInterface dialogInterface, int which) {
        // Only the upgrade prompt shown from handleMenuSelection has this tag; any other dialog
        // goes straight to the base handler below.
        if (UPGRADE_V1_GEN2_VOLUME_DIALOG_TAG.equals(dialogFragment.getDialogTag())) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Only the positive button leads to the upgrade screen; cancel just closes the
                // prompt.
                startActivity(new Intent(this, UpgradeActivity.class));
            }
        }
        // Called for every dialog, including the upgrade prompt, so the base class still sees each
        // button press.
        super.onButtonClicked(dialogFragment, dialogInterface, which);
    }

    /**
     * Handles navigation up button press.
     * 
     * @return false
     */
    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves exactly like back; returning false leaves the framework no navigation of its
        // own to do.
        onBackPressed();
        return false;
    }

    /**
     * Initializes the settings activity.
     * Sets up the toolbar, RecyclerView, and settings list.
     * 
     * @param savedInstanceState Saved instance state from previous creation
     */
    @Override
    public void onCreate(
            Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings); // LAYOUT

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The RecyclerView must have its layout manager before the adapter is set here.
        populateSettingsList();

        // Callers set this extra to land straight in the audio settings dialog.
        if (getIntent().getBooleanExtra("ANIMATE_TO_AUDIO_SETTINGS", false)) {
            final SettingsActivity thisActivity = this;
            // Open the audio settings after a short delay.
            handler = new Handler();
            // The dialog opens 500 ms after creation; onPause removes this callback if the
            // activity is paused first, so the dialog is not shown on a paused activity.
            handler.postDelayed(
                    () -> {
                        thisActivity.openAudioSettings();
                    },
                    500
            );
        }
    }

    /**
     * Called when the activity is paused.
     * Cancels pending callbacks and dismisses the audio settings dialogs.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (handler != null) {
            // Removing with a null token clears every pending callback and message on this
            // handler, not only the audio-settings one.
            handler.removeCallbacksAndMessages(null);
        }

        // Keep the dialogs when the activity is paused for a configuration change.
        if (!isChangingConfigurations()) {
            dismissDialog("com.talvero.activities.V1_AUDIO_SETTINGS");
            // This tag must match the one used in openAudioSettings.
            dismissDialog("Audio Settings");
        }
    }

    /**
     * Opens the audio settings dialog.
     */
    public final void openAudioSettings() {
        final VolumeSettingsDialog frag = VolumeSettingsDialog.newInstance();
        showDialog(frag, "Audio Settings");
    }

    /**
     * Handles selection of a settings menu item.
     * 
     * @param view The clicked view
     * @param title The title of the selected menu item
     * @param resId The int value passed by the adapter
     */
    public final void handleMenuSelection(
            View view,
            String title,
            int resId)
    {
        // Matching is on the displayed title text, so these strings must stay equal to the entries
        // in the settings string arrays; a title with no case here does nothing.
        switch(title) {
            case "Notification":
                startActivity(new Intent(this, OreoNotificationSettingsActivity.class));
                break;
            // The escape is the registered-trademark sign, which must be present in the list entry
            // for this case to match.
            case "eSAVVY Settings\u00ae":
                startActivity(new Intent(this, ESavvyActivity.class));
                break;
            case "Background Mode":
                startActivity(new Intent(this, BackgroundModeActivity.class));
                break;
            case "Screen Swipe Order":
                startActivity(new Intent(this, ScreenEditorActivity.class));
                break;
            case "Audio Configuration":
                openAudioSettings();
                break;
            case "Adjust V1 Gen2 Volume":
                final DeviceManager deviceManager = DeviceManager.getInstance(this);
                // Nothing happens unless a device is connected, no search is running and the
                // device reports version 4.1 or later.
                if (!deviceManager.isConnectedToDevice()
                        || deviceManager.isSearching()
                        || !deviceManager.getSettings().isVersion41OrLater())
                {
                    // Leaves the switch without opening either dialog.
                    break;
                }
                if (!deviceManager.getSettings().supportsVolumeAdjustment()) {
                    // Ask the user to upgrade before the volume can be adjusted.
                    new AlertDialogFragment.AlertDialogBuilder(this)
                            .setIconId(android.R.drawable.ic_dialog_alert)
                            .setTitleRes(R.string.warning_upgrade_needed)
                            .setMessageRes(R.string.warning_upgrade_volume_needed)
                            .setPositiveButtonRes(R.string.action_upgrade)
                            .setNegativeButtonRes(R.string.dialog_cancel)
                            .show(getSupportFragmentManager(), UPGRADE_V1_GEN2_VOLUME_DIALOG_TAG);
                } else {
                    // The dialog tag must match the one dismissed in onConnectionStateChanged and
                    // onPause.
                    final AudioAdjusterDialog audioAdjusterDialog = AudioAdjusterDialog.newInstance(true);
                    showDialog(audioAdjusterDialog, "com.talvero.activities.V1_AUDIO_SETTINGS");
                }
        }
    }

    /**
     * Populates the settings list based on connection state and device capabilities.
     * Called on creation and whenever the connection state or device version changes.
     */
    public final void populateSettingsList() {
        // Uses the inherited controller field, not a local lookup, so it must be set before
        // onCreate calls this.
        final V1Controller v1Controller = controller.getSettings();
        // The list for a connected detector whose 4.1+ version has been read (isVersionRead) is
        // used only when all four conditions hold; otherwise the full list is shown.
        final String[] settingsItems = (
                !controller.isSearching()
                && controller.isConnectedToDevice()
                && v1Controller.isVersionRead()
                && v1Controller.isVersion41OrLater()
        ) ? getResources().getStringArray(R.array.settings_wifi_mode_list)
                : getResources().getStringArray(R.array.settings_full_list);
        // The adapter passes the item position as the third argument, which handleMenuSelection
        // receives as resId.
        final StringListAdapter adapter = new StringListAdapter(
                Arrays.asList(settingsItems),
                R.layout.list5,
                R.id.action_text,
                (view, item, position) -> handleMenuSelection(view, (String) item, position)
        );
        // A new adapter replaces the old one each call, so the list rebuilds fully on every
        // connection or version change.
        recyclerView.setAdapter(adapter);
    }

    /**
     * Called when the device version is received.
     * Re-populates the settings list, which depends on the version.
     * 
     * @param version The device version
     */
    @Override
    public void onVersionChanged(
            double version)
    {
        // The base class records the version first, which the list conditions may depend on.
        super.onVersionChanged(version);
        populateSettingsList();
    }
}
