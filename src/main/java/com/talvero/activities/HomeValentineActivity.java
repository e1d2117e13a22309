/*
 * Drives the home screen for a connected radar device: it reacts to connection, status, profile
 * and mode callbacks from the controller, keeps the registered Screen listeners and the toolbar
 * redrawn, and routes its dialogs through fragment tags. A 120 ms repaint loop, started in onStart
 * and cancelled in onStop, flips a blink phase and pushes the latest status to each screen. Dialog
 * buttons arrive in onButtonClicked, which dispatches on the tag, so a tag shown anywhere needs a
 * case there to act. Permission requests and Bluetooth enabling each run as a chain of dialog,
 * callback and result handler, keyed by request codes 10280, 10281 and 10282.
 */
package com.talvero.activities;

import app.callbacks.Connection;

import app.flags.PromoDialogFragment;
import app.flags.SweepPickerSheet;

import app.dialogs.AlertDialogFragment;
import app.dialogs.BluetoothDevicePickerDialog;
import app.dialogs.DialogCancelListener;
import app.dialogs.DialogClickListener;
import app.dialogs.ProfileChoiceDialog;
import app.dialogs.ProfileShareDialog;
import app.dialogs.ProfileWriteDialog;
import app.dialogs.AudioAdjusterDialogFragment;
import app.dialogs.TextInputDialogFragment;
import app.dialogs.TimeoutDialogFragment;
import app.dialogs.AudioAdjusterDialog;

import app.status.DeviceStatus;

import app.bluetooth.BaseActivity;

import app.bluetooth.BluetoothSupport;
import app.bluetooth.ConnectionState;
import app.bluetooth.ConnectionType;

import app.profile.Profile;

import profiledata.ExtendedProfileData;
import profiledata.ProfileData;

import app.alerts.ExtendedPayload;
import app.base.BaseDialogFragment;
import app.alerts2.Screen;

import app.alerts3.AlertSettings;
import app.alerts3.AudioSettings;
import app.alerts3.DeviceScanner;
import app.alerts3.EsavvySettings;

import app.logic.LogicMode;

import app.upgrade.Device;
import app.upgrade.UpgradeUtils;

import app.io.RadarUtils;
import app.io.ProfileTransformer;

import app.adapters.PagerListener;
import app.adapters.ProfileAdapter;
import app.adapters.SwipeDeleteCallback;

import audio.BeeperController;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvero.R;
import com.talvero.controllers.ProfileRegistry;
import com.talvero.views.VRToolbar;
import com.talvero.views.ValentineViewPager;
import com.talvero.views.layouts.DualContentLayout;
import com.talvero.views.layouts.PanelSliderListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the listener interfaces of its own dialogs, sheets and the profile adapter, so the
 * fragments it shows call straight back into this activity.
 */
public class HomeValentineActivity extends BaseActivity implements PagerListener, BluetoothDevicePickerDialog.OnDeviceChosenListener, ProfileAdapter.ProfileListener, ProfileChoiceDialog.OnProfileSelectedListener, SweepPickerSheet.OptionListener, PromoDialogFragment.DismissListener, DialogClickListener, DialogCancelListener, TextInputDialogFragment.InputListener
{
    /**
     * Created in onCreate before saved state is applied, because restoring the show-all flag
     * writes into it.
     */
    public ProfileAdapter mProfileAdapter;
    public DualContentLayout mDrawerLayout;
    public TextView mDeviceStatus;
    public TextView mOptionsText;
    /**
     * Holds the light, mute, eSAVVY and mode buttons wired in onCreate; it is cleared and updated
     * together with the screens.
     */
    public VRToolbar mDeviceToolbar;
    public ValentineViewPager mViewPager;
    public LinearLayout mProfileArea;
    public LinearLayout mEmptyText;
    public Button mShowMore;
    public TextView mDeviceError;
    public TextView mDockedText;
    public TextView mSpeedText;
    public LinearLayout mBanner;
    public TextView mUpgradeText;
    public ImageButton mDeviceButton;
    /**
     * Audio alert player, null when audio is off or not yet explained; it is created or replaced
     * only in tryAudioSession and released there or in onDestroy.
     */
    public BeeperController mAlertBeeper;
    /**
     * Profile whose delete confirmation is showing; cleared when that dialog is answered, when the
     * panel slides and on pause.
     */
    public Profile mHeldProfile;
    /**
     * Whether the last repaint saw legacy mode; updateModeView compares against it so the entering
     * and leaving work runs once per transition, and it survives recreation through saved state.
     */
    public boolean mIsLegacy;
    /**
     * Screens registered through addScreen; each receives status, mode, profile and version
     * updates in insertion order.
     */
    public List<Screen> mListeners;
    /**
     * Main-thread handler that runs the repaint loop and the delayed audio settings launch; onStop
     * removes everything posted on it.
     */
    public Handler mRepaintHandler;
    // Blink phase passed to the screens, toggled on every repaint
    public boolean refreshEnabled;
    /**
     * Uptime of the back press that armed quitting, or Long.MIN_VALUE when nothing is armed.
     */
    public long mQuitAtTime;
    /**
     * Set once the system Bluetooth enable request has been launched, so later attempts toast
     * instead of prompting again; kept in saved state.
     */
    public boolean mBtAdapterRequested;
    /**
     * Registered in onStart and unregistered in onStop through the local broadcast manager, so
     * these actions reach the activity only while it is started.
     */
    public BroadcastReceiver mBroadcastReceiver;

    /**
     * Sets the fields that need no views; views are looked up later in onCreate.
     */
    public HomeValentineActivity()
    {
        super();
        mListeners = new ArrayList<>(4);
        mRepaintHandler = new Handler(Looper.getMainLooper());
        refreshEnabled = true;
        // Sentinel meaning no back press is waiting to confirm quitting.
        mQuitAtTime = Long.MIN_VALUE;
        mBtAdapterRequested = false;
        mBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                // An intent without an action cannot match any case, so it is ignored.
                if (action == null)
                    return;

                switch (action)
                {
                    case "com.talvero.controllers.ACTION_LAST_LOCATION":
                    {
                        // A missing location extra falls through to the -1 placeholder below.
                        Location location = (Location) intent.getParcelableExtra("com.talvero.controllers.EXTRA_LOCATION");
                        if (location != null)
                        {
                            // m/s to mph
                            int speed = Math.round(location.getSpeed() * 2.23694F);
                            // Example: a speed of 10 m/s becomes 10 × 2.23694 = 22.37, which
                            // rounds to 22 mph.
                            mSpeedText.setText(HomeValentineActivity.this.getString(R.string.speed_mph, speed));
                            break;
                        }
                        // Without a location the speed text shows -1 rather than keeping an old
                        // value.
                        mSpeedText.setText(HomeValentineActivity.this.getString(R.string.speed_mph, Integer.valueOf(-1)));
                        break;
                    }
                    case "com.talvero.controllers.ACTION_LOCATION_AVAILABLE":
                        // Location availability changes whether the eSAVVY button looks activated,
                        // so the toolbar button state is recomputed.
                        refreshModeBehindPanel();
                        break;
                    case "com.talvero.fragments.dialogs.PROFILE_WRITE_SUCCESS":
                    {
                        // A successful write is treated as the controller's current profile being
                        // loaded, which updates status text, profile list and screens before the
                        // panel closes.
                        Profile profile = controller.getCurrentProfile();
                        HomeValentineActivity.this.onProfileLoaded(profile);
                        mDrawerLayout.closePanel();
                        Toast.makeText(HomeValentineActivity.this, R.string.profile_write_done, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case "com.talvero.controllers.ACTION_UPGRADE_AVAILABLE":
                        // The banner appears only when the controller confirms an upgrade for the
                        // connected serial number, not on the broadcast alone.
                        if (controller.hasUpgradeAvailable(controller.getSerialNumber()))
                        {
                            mBanner.setVisibility(View.VISIBLE);
                            mUpgradeText.setText(R.string.upgrade_banner);
                        }
                        break;
                    case "com.talvero.fragments.dialogs.PROFILE_WRITE_FAILURE":
                    {
                        // The failure message comes from the broadcast; any button on this dialog
                        // reopens the profile picker through onButtonClicked.
                        String message = intent.getStringExtra("com.talvero.fragments.dialogs.EXTRA_FAILURE_MESSAGE");
                        (new AlertDialogFragment.AlertDialogBuilder(HomeValentineActivity.this)).setTitleRes(R.string.profile_write_failed_title).setMessage(message).setPositiveButtonRes(R.string.ok).setCancelable(true).show(HomeValentineActivity.this.getSupportFragmentManager(), "com.talvero.activities.homevalentineactivity.WRITE_FAILED_DIALOG_TAG");
                        Toast.makeText(HomeValentineActivity.this, R.string.profile_write_failed_toast, Toast.LENGTH_LONG).show();
                        break;
                    }
                    case "com.talvero.controllers.ACTION_UPGRADE_INCOMPLETE_AVAILABLE":
                    {
                        String fileName = intent.getStringExtra("com.talvero.upgrades.EXTRA_UPGRADE_FILE_NAME");
                        // The serial number is taken from the upgrade file name and used to look
                        // up stored device info; with no match no dialog is shown.
                        String serial = UpgradeUtils.getFilePrefix(fileName);
                        Device device = UpgradeUtils.findDeviceInfo(context, serial);
                        if (device != null)
                        {
                            String upgradeName = UpgradeUtils.getLastSegment(fileName);
                            int progress = UpgradeUtils.computeDownloadMinutes(context, fileName, device.versions);
                            Bundle extras = new Bundle();
                            // The serial rides in the dialog bundle so onButtonClicked can pass it
                            // on to UpgradeActivity when the positive button is pressed.
                            extras.putString("com.talvero.upgrades.EXTRA_TARGET_SN", serial);
                            (new AlertDialogFragment.AlertDialogBuilder(HomeValentineActivity.this)).setTitleRes(R.string.upgrade_incomplete_title).setMessageFormat(R.string.upgrade_incomplete_message, upgradeName, progress).setPositiveButtonRes(R.string.upgrade_open).setNegativeButtonRes(R.string.cancel).setDialogBundle(extras).setCancelable(false).show(HomeValentineActivity.this.getSupportFragmentManager(), "com.talvero.activities.INCOMPLETE_UPGRADE_DIALOG_TAG");
                        }
                        break;
                    }
                    case "com.talvero.controllers.ACTION_ESAVVY_DISABLED_PHYSICAL_CONNECTED":
                        (new TimeoutDialogFragment.TimeoutBuilder(HomeValentineActivity.this)).setTimeoutMillis(6000L).setTitleRes(R.string.esavvy_disabled_title).setMessageRes(R.string.esavvy_disabled_savvy).setPositiveButtonRes(R.string.ok).setCancelable(true).show(HomeValentineActivity.this.getSupportFragmentManager(), "com.talvero.activities.ESAVVY_DISABLED_DIALOG_TAG");
                        break;
                    case "com.talvero.controllers.ACTION_RECOVERY_AVAILABLE":
                    {
                        Bundle extras = new Bundle();
                        // Recovery reuses the incomplete-upgrade tag and title, so its open button
                        // takes the same path into UpgradeActivity, with the serial copied from
                        // the broadcast.
                        extras.putString("com.talvero.upgrades.EXTRA_TARGET_SN", intent.getStringExtra("com.talvero.upgrades.EXTRA_TARGET_SN"));
                        (new AlertDialogFragment.AlertDialogBuilder(HomeValentineActivity.this)).setTitleRes(R.string.upgrade_incomplete_title).setMessageFormat(R.string.upgrade_recovery_message, intent.getStringExtra("com.talvero.upgrades.EXTRA_UPGRADE_NAME")).setPositiveButtonRes(R.string.upgrade_open).setNegativeButtonRes(R.string.cancel).setDialogBundle(extras).setCancelable(false).show(HomeValentineActivity.this.getSupportFragmentManager(), "com.talvero.activities.INCOMPLETE_UPGRADE_DIALOG_TAG");
                        break;
                    }
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Asks for fine location with the rationale allowed; the result comes back under request code
     * 10281 in onRequestPermissionsResult.
     */
    private boolean ensureLocationPermission(int requestCode)
    {
        return this.requestLocationPermission(requestCode, false);
    }

    /**
     * Returns true when it showed the rationale dialog instead of requesting, and false after
     * launching the system request. force skips the rationale; the rationale dialog's continue
     * button uses it so the explanation is not shown twice.
     */
    private boolean requestLocationPermission(int requestCode, boolean force)
    {
        String[] permissions = {"android.permission.ACCESS_FINE_LOCATION"};
        if (!force && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]))
        {
            (new AlertDialogFragment.AlertDialogBuilder(this)).setTitle(this.getResources().getString(R.string.esavvy_location_title)).setMessage(this.getResources().getString(R.string.esavvy_location_rationale)).setPositiveButtonRes(R.string.continue_button).setNegativeButtonRes(R.string.ok).show(this.getSupportFragmentManager(), "com.talvero.activities.ESAVVY_PERMISSION_RATIONALE_DIALOG_TAG");
            return true;
        }
        ActivityCompat.requestPermissions(this, permissions, 10281);
        return false;
    }

    /**
     * Pushes the latest device status to every screen and the toolbar on each repaint tick; with
     * no status yet everything is cleared instead.
     */
    private void updateModeView()
    {
        DeviceStatus status = controller.getLastStatus();
        if (status == null)
        {
            resetScreens();
            return;
        }
        boolean legacy = controller.isDemoActive();
        mViewPager.setLegacyMode(legacy);
        if (legacy)
        {
            // Entering legacy mode collapses the profile list, replaces the status text and closes
            // the panel once; later ticks in legacy mode skip this block.
            if (!mIsLegacy)
            {
                mProfileAdapter.setExpanded(false);
                mEmptyText.setVisibility(View.GONE);
                mDeviceStatus.setText(R.string.status_legacy_mode);
                if (mDrawerLayout.isPanelOpen())
                    mDrawerLayout.closePanel();
            }
            mIsLegacy = true;
        }
        else
        {
            // Leaving legacy mode restores the controller's status text and reloads the profile
            // list once.
            if (mIsLegacy)
            {
                mDeviceStatus.setText(controller.getStatusText());
                refreshProfileViews(true);
            }
            mIsLegacy = false;
        }
        DeviceScanner scanner = controller.getDeviceList();
        mDeviceToolbar.setScanner(scanner);
        // The third argument is the blink phase flipped by repaint, so screens can alternate their
        // drawing on successive ticks.
        int size = mListeners.size();
        for (int index = 0; index < size; index++)
            mListeners.get(index).update(status, scanner, refreshEnabled);
        mDeviceToolbar.update(status, refreshEnabled);
    }

    /**
     * Resets the UI on every connection change: dialogs close, legacy tracking restarts, screens
     * are cleared and audio is rechecked before the state-specific text is set, and the profile
     * list is reloaded last.
     */
    @Override
    public void onConnectionStateChanged(ConnectionState state, boolean demo)
    {
        super.onConnectionStateChanged(state, demo);
        dismissAllDialogs();
        mIsLegacy = false;
        // The device button looks activated only in the Connected state.
        mDeviceButton.setActivated(state == ConnectionState.Connected);
        resetScreens();
        mDeviceError.setVisibility(demo ? View.VISIBLE : View.GONE);
        mDockedText.setText(demo ? R.string.docked_demo : R.string.docked_connected);
        tryAudioSession();
        switch (state)
        {
            case Connected:
            {
                // In demo the profile area and banner are hidden and screens get the current
                // profile at once, since no profile is read from hardware.
                if (demo)
                {
                    mBanner.setVisibility(View.GONE);
                    mProfileArea.setVisibility(View.GONE);
                    mDeviceStatus.setText(R.string.status_demo_mode);
                    Profile currentProfile = controller.getCurrentProfile();
                    for (int index = 0; index < mListeners.size(); index++)
                        mListeners.get(index).onProfileChanged(currentProfile);
                }
                else
                {
                    mDeviceStatus.setText(R.string.status_reading_profile);
                }

                // An enabled eSAVVY setting is turned off and saved when fine location is not
                // granted (0 is PERMISSION_GRANTED), with a toast explaining why.
                EsavvySettings esavvySettings = controller.getUpgradeSettings();
                if (esavvySettings.enabled && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0)
                {
                    esavvySettings.enabled = false;
                    EsavvySettings.save(this, esavvySettings);
                    Toast.makeText(this, R.string.esavvy_location_missing, Toast.LENGTH_SHORT).show();
                }

                // Background alerts are switched off and saved when notifications are disabled,
                // again with a toast.
                if (RadarUtils.areNotificationsDisabled(this))
                {
                    AlertSettings alertSettings = controller.getServiceSettings();
                    if (alertSettings.getBackgroundModeOn())
                    {
                        alertSettings.setBackgroundModeOn(false);
                        alertSettings.save(this);
                        Toast.makeText(this, R.string.background_alerts_disabled, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            case Connecting:
                mDeviceStatus.setText(R.string.status_connecting);
                break;
            case Disconnected:
                mBanner.setVisibility(View.GONE);
                break;
            // Connection loss forces the error line visible with a fixed message, where the other
            // states leave its visibility as the demo flag set it above.
            case ConnectionLost:
                mBanner.setVisibility(View.GONE);
                mDeviceStatus.setText(R.string.status_connection_lost_home);
                mDeviceError.setVisibility(View.VISIBLE);
                mDeviceError.setText(R.string.connection_lost_error);
                break;
            default:
                break;
        }
        refreshProfileViews(true);
    }

    public boolean isAlertOrConnectionLost()
    {
        return controller.isAlertEnabled() || controller.isConnectionLost();
    }

    /**
     * Shows the profile area while the profile is being read, with the list collapsed and the
     * empty view hidden.
     */
    @Override
    public void onConnecting()
    {
        mDeviceStatus.setText(R.string.status_reading_profile);
        mProfileArea.setVisibility(View.VISIBLE);
        mProfileAdapter.setExpanded(false);
        mEmptyText.setVisibility(View.GONE);
    }

    /**
     * The read-failed dialog's retry button, the positive one, reinitialises the client in
     * onButtonClicked.
     */
    @Override
    public void onError(String error)
    {
        mProfileAdapter.setExpanded(false);
        mEmptyText.setVisibility(View.GONE);
        mDeviceStatus.setText(R.string.status_generic);
        (new AlertDialogFragment.AlertDialogBuilder(this)).setTitleRes(R.string.profile_read_failed_title).setMessageRes(R.string.error_profile_read_failed).setPositiveButtonRes(R.string.retry).setNegativeButtonRes(R.string.ok).show(this.getSupportFragmentManager(), "PROFILE_READ_FAILED");
    }

    /**
     * Forwards a mode change to each registered screen in order.
     */
    @Override
    public void onBogeyModeChanged(LogicMode mode)
    {
        int size = this.mListeners.size();

        for (int index = 0; index < size; ++index)
            this.mListeners.get(index).onModeChanged(mode);
    }

    /**
     * Clears the toolbar and every screen and stops alert audio, leaving the beeper allocated so
     * it can start again.
     */
    public final void resetScreens()
    {
        controller.isConnectionLost();
        mDeviceToolbar.clear();
        int size = mListeners.size();
        for (int index = 0; index < size; index++)
            mListeners.get(index).clear();
        BeeperController beeper = mAlertBeeper;
        if (beeper != null)
            beeper.stop();
    }

    /**
     * Each tick flips the blink phase, redraws and schedules the next tick 120 ms later on the
     * main thread, so one full blink cycle takes 240 ms. The loop ends only when onStop removes
     * the handler's callbacks; posting it a second time while one runs would start a second chain.
     */
    public final void repaint()
    {
        refreshEnabled ^= true;
        updateModeView();
        mRepaintHandler.postDelayed(this::repaint, 120L);
    }

    /**
     * An enabled eSAVVY that is not auto-muting and not ignoring location shows an error dialog
     * instead of flipping; that dialog's negative button disables it in onButtonClicked. In every
     * other case the enabled flag flips, is saved and applied.
     */
    public final void toggleEsavvy()
    {
        EsavvySettings.load(this);
        EsavvySettings esavvySettings = controller.getUpgradeSettings();
        if (!controller.isAutoMute() && esavvySettings.enabled && !esavvySettings.ignoreLocation)
        {
            int errorMessage;
            // The message tells apart a device without eSAVVY support from a missing location.
            if (!controller.isESavvySupported())
                errorMessage = R.string.esavvy_unsupported_message;
            else
                errorMessage = R.string.esavvy_no_location;

            (new AlertDialogFragment.AlertDialogBuilder(this)).setTitleRes(R.string.esavvy_title).setMessageRes(errorMessage).setPositiveButtonRes(R.string.ok).setNegativeButtonRes(R.string.esavvy_turn_off).show(this.getSupportFragmentManager(), "com.talvero.activities.ESAVVY_ERROR_DIALOG_TAG");
        }
        else
        {
            esavvySettings.enabled = esavvySettings.enabled ^ true;
            EsavvySettings.save(this, esavvySettings);
            controller.applyUpgradeSettings(this, esavvySettings);
            // Turning eSAVVY on for an unsupported device still saves the setting; it only adds a
            // toast.
            if (esavvySettings.enabled && !controller.isESavvySupported())
                Toast.makeText(this, R.string.esavvy_not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A non-null voltage is shown as a toast; otherwise the error text fills the battery voltage
     * error dialog.
     */
    public final void showInfoDialog(String voltage, String error)
    {
        if (voltage != null)
        {
            Toast.makeText(this, voltage, Toast.LENGTH_SHORT).show();
        }
        else
        {
            String body = this.getString(R.string.battery_voltage_error, error);
            new AlertDialogFragment.AlertDialogBuilder(this).setTitleRes(R.string.battery_voltage_title).setMessage(body).setPositiveButtonRes(R.string.ok).show(this.getSupportFragmentManager(), "com.talvero.activities.INFO_DIALOG_TAG");
        }
    }

    /**
     * Takes error before voltage, the reverse of showInfoDialog, matching the order used by the
     * battery voltage callback.
     */
    public final void showInfoDialogOnUi(String error, String voltage)
    {
        this.runOnUiThread(() -> showInfoDialog(voltage, error));
    }

    /**
     * Acts only while connected, not searching and not in demo. A profile for another mode offers
     * saving a transformed copy or replacing it; a different profile that passes
     * shouldConfirmProfile opens the write dialog. Picking the current profile's name does
     * nothing.
     */
    @Override
    public void onSelected(String option)
    {
        if (controller.isConnectedToDevice() && !controller.isSearching() && !controller.isDemoActive())
        {
            Profile profile = controller.getProfileByName(option);
            if (!this.controller.matchesBogeyMode(profile))
            {
                (new AlertDialogFragment.AlertDialogBuilder(this)).setTitleRes(R.string.profile_incompatible_title).setMessageRes(R.string.profile_incompatible_transform).setPositiveButtonRes(R.string.profile_save_copy).setNeutralButtonRes(R.string.profile_replace).setNegativeButtonRes(R.string.cancel).setParcelable(profile).show(this.getSupportFragmentManager(), "com.talvero.activities.PROFILE_INCOMPATIBLE_DIALOG_TAG");
                return;
            }
            if (!option.equals(this.controller.getCurrentProfile().getName()) && this.shouldConfirmProfile(profile))
            {
                ProfileWriteDialog.newInstance(profile).show(this.getSupportFragmentManager(), "PROFILE_ACTION_DIALOG_TAG");
            }
        }
    }

    /**
     * The extra tells SettingsActivity to move to its audio section.
     */
    public final void openAudioSettings()
    {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("ANIMATE_TO_AUDIO_SETTINGS", true);
        this.startActivity(intent);
    }

    /**
     * The saved profile is not used; the toast names the transformed profile and the list reloads
     * to show it.
     */
    public final void showProfileSavedToast(Profile profile, Profile savedProfile)
    {
        String text = this.getString(R.string.profile_transformed, profile.getName());
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        this.refreshProfileViews(true);
    }

    /**
     * Dispatches every dialog answer on the fragment tag. option is -1 for positive, -2 for
     * negative and -3 for neutral, the DialogInterface button constants. The base class receives
     * the click afterwards except after the early returns.
     */
    @Override
    public void onButtonClicked(BaseDialogFragment dialog, DialogInterface dialogI, int option)
    {
        // A dialog without a tag cannot be dispatched and does not reach the base class either.
        String tag = dialog.getTag();
        if (tag == null)
            return;

        switch (tag)
        {
            case "PROFILE_READ_FAILED":
                // Retry restarts the profile read, passing false.
                if (option == -1)
                    controller.initializeClient(false);
                break;
            case "com.talvero.activities.ESAVVY_ERROR_DIALOG_TAG":
                // Negative here is the turn-off button: eSAVVY is disabled, saved and applied, and
                // the toolbar button is refreshed.
                if (option == -2)
                {
                    EsavvySettings settings = controller.getUpgradeSettings();
                    settings.enabled = false;
                    EsavvySettings.save(this, settings);
                    controller.applyUpgradeSettings(this, settings);
                    this.refreshModeBehindPanel();
                }
                break;
            case "com.talvero.activities.BT_SCAN_PERMISSION_RATIONALE_TAG":
                // Continue on either Bluetooth dialog requests again with force set, skipping the
                // rationale.
                if (option == -1)
                    this.requestBluetoothPermission(10280, true);
                break;
            case "com.talvero.activities.BT_PERMISSION_DIALOG_TAG":
                if (option == -1)
                    this.requestBluetoothPermission(10280, true);
                break;
            case "DELETE_PROFILE_DIALOG_TAG":
            {
                // The profile rides in the dialog's parcelable; confirming removes it and reloads
                // the list, while cancelling only clears its selection.
                Profile profile = (Profile) ((AlertDialogFragment) dialog).getDialogParcelable();
                if (option == -1)
                {
                    // With no profile attached, this returns before the held profile is cleared
                    // and before the base class sees the click.
                    if (profile == null)
                        return;
                    ProfileRegistry.getInstance(this).removeProfile(this, profile);
                    this.reloadProfiles();
                }
                else if (option == -2)
                {
                    mProfileAdapter.deselect(profile);
                }
                mHeldProfile = null;
                break;
            }
            case "com.talvero.activities.BT_PERMISSION_DISABLED_TAG":
            case "com.talvero.activities.ESAVVY_PERMISSION_DISABLED_DIALOG_TAG":
                // Positive opens this app's system details page, where a permission the system no
                // longer asks for can be granted.
                if (option == -1)
                {
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.putExtra("android.provider.extra.APP_PACKAGE", this.getPackageName());
                    intent.setData(Uri.fromParts("package", "com.talvero", null));
                    this.startActivity(intent);
                }
                break;
            case "com.talvero.activities.homevalentineactivity.WRITE_FAILED_DIALOG_TAG":
                // Any button on the write-failed dialog reopens the profile picker so another
                // profile can be chosen.
                ProfileChoiceDialog.newInstance(controller.getProfiles(), false).show(this.getSupportFragmentManager(), "PROFILE_PICKER_TAG");
                break;
            case "com.talvero.activities.DEMO_MODE_DIALOG_TAG":
                // Confirming demo mode closes the panel, sets the docked text and connects through
                // the fallback path.
                if (option == -1)
                {
                    mDrawerLayout.closePanel();
                    mDockedText.setText(R.string.docked_demo);
                    controller.connectFallback();
                }
                break;
            case "com.talvero.activities.INCOMPLETE_UPGRADE_DIALOG_TAG":
                // Opening an incomplete upgrade also marks upgrades checked and hides the banner,
                // then hands the serial from the dialog bundle to UpgradeActivity.
                if (option == -1)
                {
                    controller.markUpgradesChecked(controller.getSerialNumber());
                    mBanner.setVisibility(View.GONE);
                    BaseBundle extras = ((AlertDialogFragment) dialog).getDialogBundle();
                    Intent intent = new Intent(this, UpgradeActivity.class);
                    intent.setAction("com.talvero.ui.activities.UpgradeActivity.ACTION_HANDLE_INCOMPLETE_UPGRADE").putExtra("com.talvero.upgrades.EXTRA_TARGET_SN", extras.getString("com.talvero.upgrades.EXTRA_TARGET_SN"));
                    this.startActivity(intent);
                }
                break;
            case "com.talvero.activities.PROFILE_INCOMPATIBLE_DIALOG_TAG":
            {
                Profile profile = (Profile) ((AlertDialogFragment) dialog).getDialogParcelable();
                // Positive asks for a name for a transformed copy; the copy is built and saved in
                // onInputSubmitted under the transform tag.
                if (option == -1)
                {
                    (new TextInputDialogFragment.TextInputBuilder(this)).setTitleRes(R.string.profile_name_title).setMessageRes(R.string.profile_name_message).setPositiveButtonRes(R.string.profile_name_save).setNegativeButtonRes(R.string.cancel).setParcelable(profile).setMaxCharacterLength(40).setMaxLines(1).setCancelable(false).show(this.getSupportFragmentManager(), "com.talvero.activities.NEW_PROFILE_TRANSFORM_PROFILE_DIALOG_TAG");
                    break;
                }
                // Neutral transforms the profile and replaces the original in the registry; any
                // transform warning is shown, and the toast follows once the save completes.
                if (option == -3)
                {
                    ProfileTransformer transformer = new ProfileTransformer();
                    Profile transformed = transformer.transformProfile(this, this.controller.getSettings(), profile);
                    if (transformer.getWarning() != null)
                    {
                        (new AlertDialogFragment.AlertDialogBuilder(this)).setTitleRes(R.string.profile_transform_title).setMessage(transformer.getWarning()).setPositiveButtonRes(R.string.ok_button).show(this.getSupportFragmentManager(), "com.talvero.activities.INFO_DIALOG_TAG");
                    }
                    ProfileRegistry.getInstance(this).replaceProfile(this, profile, transformed, savedProfile -> showProfileSavedToast(transformed, savedProfile));
                }
                break;
            }
            case "AUDIO_FEATURES_EXP_DIALOG":
                // The explanation counts as shown whatever the answer, so the next tryAudioSession
                // goes past the explanation to the audio check.
                AudioSettings.setFunctionalityExplanationShown(this, true);
                if (option == -1)
                {
                    // Set up opens the panel, highlights the options entry and opens audio
                    // settings one second later; the delay is posted on the repaint handler, so
                    // onStop within that second cancels it.
                    this.mDrawerLayout.openPanel();
                    this.mOptionsText.setSelected(true);
                    this.mRepaintHandler.postDelayed(this::openAudioSettings, 1000L);
                    break;
                }
                // Later starts audio right away, now that the explanation flag is set.
                if (option == -2)
                    this.tryAudioSession();
                break;
            case "com.talvero.activities.ESAVVY_PERMISSION_RATIONALE_DIALOG_TAG":
                // Continue on the location rationale requests the permission with force set.
                if (option == -1)
                    this.requestLocationPermission(10281, true);
                break;
            case "com.talvero.activities.PROFILE_NAME_FOR_UNMATCHED_PROFILE_DIALOG_TAG":
                // Cancelling the name prompt for an unmatched profile falls back to the profile
                // picker.
                if (option == -2)
                    ProfileChoiceDialog.newInstance(controller.getProfiles(), false).show(this.getSupportFragmentManager(), "PROFILE_PICKER_TAG");
                break;
            default:
                break;
        }
        super.onButtonClicked(dialog, dialogI, option);
    }

    /**
     * Shows the connected device's display name; returning true consumes the long press even when
     * there is no device.
     */
    public final boolean onBluetoothLongClick(View v)
    {
        BluetoothDevice device = controller.getConnection().getDevice();
        if (device != null)
            Toast.makeText(this, BluetoothSupport.getDisplayName(device), Toast.LENGTH_SHORT).show();
        return true;
    }

    public final boolean onStatusLongClick(View v)
    {
        // Restarts the profile read only when connected, not searching and no profile is ready or
        // loading; since isSearching is false inside this block, false is what gets passed.
        if (controller.isConnectedToDevice() && !controller.isSearching() && !controller.isProfileReady() && !controller.isProfileLoading())
        {
            controller.initializeClient(controller.isSearching());
            Toast.makeText(this, R.string.status_reading_profile, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    public final boolean onVolumeLongClick(View v)
    {
        // The volume dialog opens only when the device settings support volume adjustment.
        if (controller.isConnectedToDevice() && !controller.isSearching() && controller.getSettings().supportsVolumeAdjustment())
            AudioAdjusterDialog.newInstance(true).show(this.getSupportFragmentManager(), "com.talvero.activities.HomeValentineActivity.UPDATE_V1_VOLUME_DIALOG_TAG");
        return true;
    }

    /**
     * Re-enables the button disabled in onLightBulbClicked; on is the requested state, used to
     * name it in the failure toast.
     */
    public final void showLightBulbResult(View view, String error, boolean on)
    {
        view.setEnabled(true);
        if (error != null)
        {
            Toast.makeText(this, this.getString(R.string.light_failed, this.getString(on ? R.string.light_on : R.string.light_off)), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each status update refreshes the eSAVVY button and feeds the beeper when one exists.
     */
    @Override
    public void onStatusChanged(DeviceStatus status)
    {
        refreshModeBehindPanel();
        BeeperController beeper = mAlertBeeper;
        if (beeper != null)
            beeper.onDeviceStatus(status);
    }

    public final void showLightBulbResultOnUi(View view, boolean on, String error)
    {
        this.runOnUiThread(() -> showLightBulbResult(view, error, on));
    }

    /**
     * Screens stay registered until removeScreen; the list does not filter duplicates, so a screen
     * added twice gets each update twice.
     */
    @Override
    public void addScreen(Screen screen)
    {
        mListeners.add(screen);
    }

    public final void showMuteResult(String error)
    {
        if (error != null)
            Toast.makeText(this, this.getString(R.string.mute_failed), Toast.LENGTH_SHORT).show();
    }

    /**
     * A profile on the device with no match is named through a non-cancelable input dialog,
     * answered in onInputSubmitted under the unmatched tag.
     */
    @Override
    public void onProfileChanged(Profile profile)
    {
        mDeviceStatus.setText(R.string.status_pending_profile);
        mProfileAdapter.setExpanded(false);
        mEmptyText.setVisibility(View.GONE);

        (new TextInputDialogFragment.TextInputBuilder(this)).setTitleRes(R.string.profile_name_title).setMessageRes(R.string.profile_name_message).setPositiveButtonRes(R.string.profile_name_save).setNegativeButtonRes(R.string.cancel).setParcelable(profile).setMaxCharacterLength(40).setMaxLines(1).setCancelable(false).show(this.getSupportFragmentManager(), "com.talvero.activities.PROFILE_NAME_FOR_UNMATCHED_PROFILE_DIALOG_TAG");
    }

    /**
     * Validates the name before closing: empty input shows an error, and a name already known to
     * the controller or the reserved factory default name shows a duplicate error while the dialog
     * stays open. Only a valid name dismisses it and continues by tag.
     */
    @Override
    public void onInputSubmitted(TextInputDialogFragment dialog, CharSequence input)
    {
        if (input != null && input.length() != 0)
        {
            if (controller.getProfileByName(input) != null || "Factory Default Profile".contentEquals(input))
            {
                dialog.showErrorText(this.getString(R.string.profile_name_exists_home), true);
                return;
            }

            dialog.dismiss();
            Bundle arguments = dialog.getArguments();
            if (arguments != null)
            {
                String tag = dialog.getTag();
                Profile profile = (Profile) arguments.getParcelable("DIALOG_PARCELABLE");

                // For an unmatched profile the device's own profile is renamed and saved, then
                // applied and shown as loaded once the save finishes.
                if ("com.talvero.activities.PROFILE_NAME_FOR_UNMATCHED_PROFILE_DIALOG_TAG".equals(tag))
                {
                    profile.setName(input.toString());
                    ProfileRegistry.getInstance(this).saveAndNotify(this, profile, savedProfile -> finishProfileUpdate(savedProfile));
                }
                else if ("com.talvero.activities.NEW_PROFILE_TRANSFORM_PROFILE_DIALOG_TAG".equals(tag))
                {
                    // For a transformed copy the original stays untouched; the copy gets the new
                    // name, and the toast names the original.
                    ProfileTransformer transformer = new ProfileTransformer();
                    Profile transformed = transformer.transformProfile(this, controller.getSettings(), profile);
                    transformed.setName(input.toString());
                    if (transformer.getWarning() != null)
                    {
                        (new AlertDialogFragment.AlertDialogBuilder(this)).setTitleRes(R.string.profile_transform_title).setMessage(transformer.getWarning()).setPositiveButtonRes(R.string.ok_button).show(this.getSupportFragmentManager(), "com.talvero.activities.INFO_DIALOG_TAG");
                    }
                    ProfileRegistry.getInstance(this).saveAndNotify(this, transformed, savedProfile -> showRenamedToast(profile, savedProfile));
                }
            }
        }
        else
        {
            dialog.showError(this.getString(R.string.profile_name_empty));
        }
    }

    public final void showMuteResultOnUi(String error)
    {
        this.runOnUiThread(() -> showMuteResult(error));
    }

    /**
     * Runs after the registry save: the list reloads, the controller applies the profile, and then
     * status and screens are updated.
     */
    public final void finishProfileUpdate(Profile profile)
    {
        refreshProfileViews(true);
        controller.applyProfile(profile);
        this.onProfileLoaded(profile);
    }

    @Override
    public void onAlert(ExtendedPayload payload)
    {
    }

    /**
     * The saved profile is not used; the text names the source profile of the copy.
     */
    public final void showRenamedToast(Profile profile, Profile savedProfile)
    {
        String text = this.getString(R.string.profile_copy_saved, profile.getName());
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        refreshProfileViews(true);
    }

    /**
     * Sends the chosen mode to the device; a non-null error in the callback ends in a failure
     * toast.
     */
    @Override
    public void onPicked(LogicMode mode)
    {
        controller.getConnection().setMode(mode, error -> onTopicResult(error));
    }

    public final void showModeFailedToast()
    {
        Toast.makeText(this, R.string.mode_change_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * The toast goes through runOnUiThread, so the callback may arrive on any thread.
     */
    public final void onTopicResult(String error)
    {
        if (error != null)
            this.runOnUiThread(this::showModeFailedToast);
    }

    /**
     * Returns true only when the required permissions are held and the adapter is on. Missing
     * permissions start the permission flow under 10280; an off adapter triggers the system enable
     * request under 10282 the first time and a toast afterwards.
     */
    public final boolean ensureBluetoothEnabled()
    {
        if (!RadarUtils.hasRequiredPermissions(this))
        {
            this.ensureBluetoothPermission(10280);
            return false;
        }
        BluetoothAdapter adapter = BluetoothSupport.getAdapter(this);
        if (adapter != null && adapter.isEnabled())
            return true;
        if (!mBtAdapterRequested)
        {
            mBtAdapterRequested = true;
            this.startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 10282);
        }
        else
        {
            Toast.makeText(this, R.string.bluetooth_off, Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    public boolean onEsavvyLongClick(View view)
    {
        EsavvySettings settings = controller.getUpgradeSettings();
        StringBuilder builder = new StringBuilder();

        // The threshold is stored in km/h; with mph enabled, 100 km/h is shown as 100 × 0.621371 =
        // 62.14, rounded to 62, and in km/h the stored float is shown as it is.
        if (settings.mphEnabled)
        {
            // km/h to mph
            String text = this.getString(R.string.esavvy_threshold_mph, Integer.valueOf(Math.round(settings.speedThreshold * 0.621371F)));
            builder.append(text);
        }
        else
        {
            String text = this.getString(R.string.esavvy_threshold_kph, Float.valueOf(settings.speedThreshold));
            builder.append(text);
        }

        // The suffix is a fixed English text, not a string resource.
        if (!settings.enabled)
            builder.append(" (Disabled)");

        Toast.makeText(this, builder.toString(), Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Forwards scan results to the beeper when audio is running.
     */
    @Override
    public void onDeviceListChanged(DeviceScanner scanner)
    {
        BeeperController beeper = mAlertBeeper;
        if (beeper != null)
            beeper.onScanResults(scanner);
    }

    /**
     * Closes all tagged dialogs plus the device picker, which dismissAllDialogs leaves open.
     */
    public void onPanelsReset()
    {
        dismissAllDialogs();
        dismissDialog("V1C_PICKER_TAG");
    }

    /**
     * Returns true when every required entry is supported; otherwise lists the unmatched indexes
     * in a dialog and returns false.
     */
    public final boolean checkFeatures(List requiredFeatures, List supportedFeatures)
    {
        int[] missing = RadarUtils.findUnmatchedIndexes(requiredFeatures, supportedFeatures);
        if (missing.length != 0)
        {
            String message = this.getString(R.string.profile_features_missing, RadarUtils.describeBadSweeps(this, missing, missing.length));
            (new AlertDialogFragment.AlertDialogBuilder(this)).setTitleRes(R.string.profile_features_title).setMessage(message).setPositiveButtonRes(R.string.ok_button).setNegativeButtonRes(R.string.ok).show(this.getSupportFragmentManager(), "PROFILE_ACTION_DIALOG_TAG");
        }
        return missing.length == 0;
    }

    /**
     * The show more button appears only above six profiles, so seven shows it and six hides it;
     * its text follows the adapter's show-all state.
     */
    public final void reloadProfiles()
    {
        mProfileAdapter.loadProfiles(this);
        boolean showMore = mProfileAdapter.getProfileCount() > 6;
        mShowMore.setVisibility(showMore ? View.VISIBLE : View.GONE);
        if (showMore)
            mShowMore.setText(mProfileAdapter.isShowingAll() ? R.string.show_less : R.string.show_more);
    }

    /**
     * Cancelling any dialog starts a connection when neither connected nor connecting.
     */
    @Override
    public void onCancelled(BaseDialogFragment dialog, DialogInterface which)
    {
        if (!controller.isConnectedToDevice() && !controller.isConnecting())
            controller.startConnection();
    }

    /**
     * Shows the no-data dialog only if one is not already open, then clears the screens.
     */
    @Override
    public void onRefresh()
    {
        super.onRefresh();
        if (!this.hasDialog("NO_DATA_DIALOG_TAG"))
        {
            (new AlertDialogFragment.AlertDialogBuilder(this)).setTitleRes(R.string.no_data_title).setMessageRes(R.string.no_data_message).setPositiveButtonRes(R.string.ok).show(this.getSupportFragmentManager(), "NO_DATA_DIALOG_TAG");
        }
        resetScreens();
    }

    /**
     * Dismisses eighteen tagged dialogs; the delete, audio explanation, demo, eSAVVY error,
     * incomplete upgrade, promo and device picker tags are not in this list.
     */
    public final void dismissAllDialogs()
    {
        this.dismissDialog("com.talvero.activities.homevalentineactivity.WRITE_FAILED_DIALOG_TAG");
        this.dismissDialog("com.talvero.activities.NEW_PROFILE_TRANSFORM_PROFILE_DIALOG_TAG");
        this.dismissDialog("com.talvero.activities.PROFILE_NAME_FOR_UNMATCHED_PROFILE_DIALOG_TAG");
        this.dismissDialog("com.talvero.activities.ESAVVY_DISABLED_DIALOG_TAG");
        this.dismissDialog("com.talvero.activities.ESAVVY_PERMISSION_DISABLED_DIALOG_TAG");
        this.dismissDialog("PROFILE_PICKER_TAG");
        this.dismissDialog("PROFILE_ACTION_DIALOG_TAG");
        this.dismissDialog("com.talvero.activities.BT_PERMISSION_DIALOG_TAG");
        this.dismissDialog("com.talvero.activities.BT_PERMISSION_DISABLED_TAG");
        this.dismissDialog("com.talvero.activities.BT_SCAN_PERMISSION_RATIONALE_TAG");
        this.dismissDialog("com.talvero.activities.ESAVVY_PERMISSION_RATIONALE_DIALOG_TAG");
        this.dismissDialog("PROFILE_READ_FAILED");
        this.dismissDialog("MODE_DIALOG_TAG");
        this.dismissDialog("NO_DATA_DIALOG_TAG");
        this.dismissDialog("com.talvero.activities.PROFILE_INCOMPATIBLE_DIALOG_TAG");
        this.dismissDialog("com.talvero.activities.INFO_DIALOG_TAG");
        this.dismissDialog("com.talvero.activities.HomeValentineActivity.UPDATE_V1_VOLUME_DIALOG_TAG");
        this.dismissDialog("com.talvero.activities.TECH_DISPLAY_DIALOG_TAG");
    }

    /**
     * A null device means no hardware was chosen; unless searching, the fallback connection starts
     * with the demo status text.
     */
    @Override
    public void onDeviceChosen(Dialog dialog, BluetoothDevice device, ConnectionType type)
    {
        if (device == null)
        {
            if (!controller.isSearching())
            {
                mDeviceStatus.setText(this.getString(R.string.status_demo_mode));
                controller.connectFallback();
            }
            return;
        }
        controller.connectTo(device, type);
    }

    public final boolean ensureBluetoothPermission(int requestCode)
    {
        return this.requestBluetoothPermission(requestCode, false);
    }

    /**
     * Updates the error line only while it is visible, where onStart puts the device name.
     */
    @Override
    public void onNameChanged(String message)
    {
        if (mDeviceError.getVisibility() == View.VISIBLE)
            mDeviceError.setText(message);
    }

    /**
     * Same shape as the location request, under code 10280; the rationale strings are templates
     * whose %misc% marker becomes Location when the first required permission is fine location,
     * and Bluetooth otherwise.
     */
    public final boolean requestBluetoothPermission(int requestCode, boolean force)
    {
        String[] permissions = RadarUtils.getRequiredPermissions();

        if (!force && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]))
        {
            String title = this.getResources().getString(R.string.bluetooth_rationale_title);
            String message = this.getResources().getString(R.string.bluetooth_rationale_message);
            if ("android.permission.ACCESS_FINE_LOCATION".equals(permissions[0]))
            {
                title = title.replace("%misc%", "Location");
                message = message.replace("%misc%", "Location");
            }
            else
            {
                title = title.replace("%misc%", "Bluetooth");
                message = message.replace("%misc%", "Bluetooth");
            }
            (new AlertDialogFragment.AlertDialogBuilder(this)).setTitle(title).setMessage(message).setPositiveButtonRes(R.string.continue_button).setNegativeButtonRes(R.string.ok).show(this.getSupportFragmentManager(), "com.talvero.activities.BT_SCAN_PERMISSION_RATIONALE_TAG");
            return true;
        }
        ActivityCompat.requestPermissions(this, permissions, 10280);
        return false;
    }

    public void onAboutClicked(View view)
    {
        this.startActivity(new Intent(this, LegalAgreementActivity.class));
    }

    /**
     * Handles the enable request from ensureBluetoothEnabled: -1, which is RESULT_OK, opens the
     * device picker, and anything else toasts that Bluetooth is off.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10282)
        {
            if (resultCode != -1)
                Toast.makeText(this, R.string.bluetooth_off, Toast.LENGTH_SHORT).show();
            else
                this.showV1Picker();
        }
    }

    /**
     * A null profile opens the editor for a new profile.
     */
    public void onAddProfileClicked(View view)
    {
        openProfileEditor(null);
    }

    /**
     * An open panel takes the back press and closes. Otherwise the first press arms quitting and a
     * second within 2500 ms disconnects the client and finishes; presses at 10,000 and 11,500 ms
     * uptime are 1,500 apart and quit, while a second at 13,000 would only re-arm.
     */
    @Override
    public void onBackPressed()
    {
        if (mDrawerLayout.isPanelOpen())
        {
            mDrawerLayout.closePanel();
            return;
        }
        // A second press within 2.5 seconds quits
        long now = SystemClock.uptimeMillis();
        if (Math.abs(now - mQuitAtTime) <= 2500L)
        {
            // Disarming before leaving keeps the old time from matching a later press.
            mQuitAtTime = Long.MIN_VALUE;
            controller.disconnectClient(true);
            super.onBackPressed();
            return;
        }
        mQuitAtTime = now;
        Toast.makeText(this, R.string.press_back_again, Toast.LENGTH_SHORT).show();
    }

    /**
     * Voltage is requested from the device; the callback moves onto the UI thread before showing a
     * toast or dialog.
     */
    public void onBatteryVolateClicked(View view)
    {
        controller.getConnection().requestBatteryVoltage((voltage, error) -> showInfoDialogOnUi(error, voltage));
    }

    /**
     * Checks support and the enabled state first, then, unless searching, clears the screens and
     * starts the fallback connection; the device picker opens in both cases.
     */
    public void onBluetoothClicked(View view)
    {
        if (!BluetoothSupport.isSupported(this))
        {
            (new AlertDialogFragment.AlertDialogBuilder(this)).setTitleRes(R.string.bluetooth_not_supported_title).setMessageRes(R.string.bluetooth_not_supported).setPositiveButtonRes(R.string.ok_button).show(this.getSupportFragmentManager(), "com.talvero.activities.INFO_DIALOG_TAG");
            return;
        }
        if (!this.ensureBluetoothEnabled())
            return;
        if (!controller.isSearching())
        {
            resetScreens();
            controller.connectFallback();
        }
        this.showV1Picker();
    }

    /**
     * In demo the legacy info dialog is shown and the mode picker opens as well, on top of it.
     */
    public void onChangeMode(View view)
    {
        if (controller.isDemoActive())
            (new AlertDialogFragment.AlertDialogBuilder(this)).setTitleRes(R.string.legacy_mode_title).setMessageRes(R.string.legacy_mode_message).setPositiveButtonRes(R.string.ok_button).show(this.getSupportFragmentManager(), "com.talvero.activities.INFO_DIALOG_TAG");
        SweepPickerSheet.newInstance(controller.getCurrentMode(), controller.getModeOptions()).show(this.getSupportFragmentManager(), "MODE_DIALOG_TAG");
    }

    /**
     * Wires views and click handlers, creates the profile adapter, restores saved flags and starts
     * audio; the adapter must exist before the restore because it receives the show-all flag.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        this.setContentView(R.layout.activity_home);
        this.setSupportActionBar((Toolbar) this.findViewById(R.id.toolbar));
        mDrawerLayout = (DualContentLayout) this.findViewById(R.id.home_panels);
        // Any panel slide collapses the list to its short form, closes a pending delete
        // confirmation and deselects the held profile.
        mDrawerLayout.setOnPanelSliderListener(new PanelSliderListener()
        {
            @Override
            public void onPanelSlide(View v)
            {
                super.onPanelSlide(v);
                mProfileAdapter.setShowAll(false);
                mShowMore.setText(R.string.show_more);
                dismissDialog("DELETE_PROFILE_DIALOG_TAG");
                if (mHeldProfile != null)
                    mProfileAdapter.deselect(mHeldProfile);
                mHeldProfile = null;
            }
        });
        mDeviceStatus = findViewById(R.id.scanner_text_info);
        mOptionsText = findViewById(R.id.options_text);
        mDeviceButton = findViewById(R.id.device_button);
        mDeviceToolbar = findViewById(R.id.device_toolbar);
        mViewPager = findViewById(R.id.valentine_view_pager);
        mProfileArea = findViewById(R.id.profile_area);
        mEmptyText = findViewById(R.id.empty_view);
        mShowMore = findViewById(R.id.show_more_button);
        mDockedText = findViewById(R.id.radar_status);
        mDeviceError = findViewById(R.id.options_error);
        mBanner = (LinearLayout) this.findViewById(R.id.upgrade_banner);
        mUpgradeText = (TextView) this.findViewById(R.id.upgrade_banner_text);
        RecyclerView profileList = findViewById(R.id.profile_list);
        mDeviceButton.setOnLongClickListener(this::onBluetoothLongClick);
        mDeviceStatus.setOnLongClickListener(this::onStatusLongClick);
        mDeviceToolbar.lightBulbButton.setOnClickListener(this::onLightBulbClicked);
        mDeviceToolbar.muteButton.setOnClickListener(this::onMutePressed);
        mDeviceToolbar.muteButton.setOnLongClickListener(this::onVolumeLongClick);
        mDeviceToolbar.esavvyButton.setOnClickListener(this::onESAVVYClicked);
        mDeviceToolbar.esavvyButton.setOnLongClickListener(this::onEsavvyLongClick);
        mDeviceToolbar.modeButton.setOnClickListener(this::onChangeMode);
        mProfileAdapter = new ProfileAdapter(controller, this);

        if (savedState != null)
        {
            mIsLegacy = savedState.getBoolean("WAS_LEGACY_MODE_KEY", false);
            mProfileAdapter.setShowAll(savedState.getBoolean("WHAT_SHOWING_ALL_PROFILES_KEY", false));
            // Restoring this flag keeps the enable request from launching again after recreation.
            mBtAdapterRequested = savedState.getBoolean("PREVIOUSLY_REQUESTED_BT_ENABLE_PERMISSION");
        }

        profileList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter acts as both data source and delete listener.
        SwipeDeleteCallback swipeDeleteCallback = new SwipeDeleteCallback(this, ItemTouchHelper.LEFT, mProfileAdapter, mProfileAdapter);
        (new ItemTouchHelper(swipeDeleteCallback)).attachToRecyclerView(profileList);
        profileList.setAdapter(mProfileAdapter);

        initHooks();
        // Audio starts, or the explanation dialog appears, on every creation.
        this.tryAudioSession();
    }

    /**
     * While searching, this checks Bluetooth, switches the docked text, then connects to a known
     * device or opens the picker for a new one. Otherwise it asks to confirm demo mode, and the
     * positive answer starts the fallback connection in onButtonClicked.
     */
    public void onDemoModeClicked(View view)
    {
        if (controller.isSearching())
        {
            if (!BluetoothSupport.isSupported(this))
            {
                (new AlertDialogFragment.AlertDialogBuilder(this)).setTitleRes(R.string.bluetooth_not_supported_title).setMessageRes(R.string.bluetooth_not_supported).setPositiveButtonRes(R.string.ok_button).show(this.getSupportFragmentManager(), "com.talvero.activities.INFO_DIALOG_TAG");
                return;
            }
            if (!this.ensureBluetoothEnabled())
                return;
            mDockedText.setText(R.string.docked_connected);
            mDrawerLayout.closePanel();
            if (controller.hasBluetoothDevice())
                controller.startConnection();
            else
                this.showV1Picker();
        }
        else
        {
            (new AlertDialogFragment.AlertDialogBuilder(this)).setTitleRes(R.string.status_demo_mode).setMessageRes(R.string.demo_mode_message).setPositiveButtonRes(R.string.ok_button).setNegativeButtonRes(R.string.cancel).show(this.getSupportFragmentManager(), "com.talvero.activities.DEMO_MODE_DIALOG_TAG");
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The beeper is released here; a recreated activity makes its own in onCreate.
        if (mAlertBeeper != null)
        {
            mAlertBeeper.release();
            mAlertBeeper = null;
        }
    }

    public void onDeviceInfoClicked(View view)
    {
        startActivity(new Intent(this, DeviceInfoActivity.class));
    }

    /**
     * Marks upgrades checked for the connected serial and hides the banner.
     */
    public void onDismissBannerClicked(View view)
    {
        controller.markUpgradesChecked(controller.getSerialNumber());
        mBanner.setVisibility(View.GONE);
    }

    /**
     * Three cases: while searching, the error dialog offers turning eSAVVY off; with profile data
     * present, an info dialog explains; otherwise turning on without fine location asks for the
     * permission first, whose grant toggles in onRequestPermissionsResult, and any other press
     * toggles directly.
     */
    public void onESAVVYClicked(View v)
    {
        if (controller.isSearching())
        {
            (new AlertDialogFragment.AlertDialogBuilder(this)).setTitleRes(R.string.esavvy_title).setMessageRes(R.string.esavvy_demo_message).setPositiveButtonRes(R.string.ok).setNegativeButtonRes(R.string.esavvy_turn_off).show(this.getSupportFragmentManager(), "com.talvero.activities.ESAVVY_ERROR_DIALOG_TAG");
        }
        else if (controller.hasProfileData() && controller.getProfileData().count > 0)
        {
            (new AlertDialogFragment.AlertDialogBuilder(this)).setTitleRes(R.string.esavvy_title).setMessageRes(R.string.esavvy_savvy_connected).setPositiveButtonRes(R.string.ok).show(this.getSupportFragmentManager(), "com.talvero.activities.ESAVVY_DISABLED_DIALOG_TAG");
        }
        else
        {
            EsavvySettings settings = controller.getUpgradeSettings();
            if (!settings.enabled && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0)
                this.ensureLocationPermission(10281);
            else
                this.toggleEsavvy();
        }
    }

    public void onExportClicked(View view)
    {
        this.showDialog(ProfileShareDialog.newInstance(controller.getProfiles()), "PROFILE_PICKER_TAG");
    }

    public void onFieldUpgradesClicked(View view)
    {
        controller.markUpgradesChecked(controller.getSerialNumber());
        mBanner.setVisibility(View.GONE);
        this.startActivity(new Intent(this, UpgradeActivity.class));
    }

    public void onLightBulbClicked(View view)
    {
        Connection connection = controller.getConnection();
        if (connection != null)
        {
            // The button stays disabled until the device answers; the requested state is the
            // inverse of the current light state.
            view.setEnabled(false);
            boolean on = !controller.isLightOn();
            connection.setLightOn(on, false, error -> showLightBulbResultOnUi(view, on, error));
        }
    }

    public void onMenuClicked(View view)
    {
        mDrawerLayout.togglePanel();
    }

    public void onMutePressed(View view)
    {
        controller.mute(true, error -> showMuteResultOnUi(error));
    }

    /**
     * A delete confirmation is not kept across pauses, and the held profile is deselected so no
     * row stays marked.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        dismissDialog("DELETE_PROFILE_DIALOG_TAG");

        if (mHeldProfile != null)
            mProfileAdapter.deselect(mHeldProfile);
        mHeldProfile = null;
    }

    public void onProfileUnavailableClicked(View view)
    {
        String message = getString(R.string.profile_unavailable);

        // Demo mode uses its own unavailable text.
        if (controller.isDemoActive())
            message = getString(R.string.profile_unavailable_legacy);

        (new AlertDialogFragment.AlertDialogBuilder(this)).setTitleRes(R.string.status_generic).setMessage(message).setPositiveButtonRes(R.string.ok_button).show(this.getSupportFragmentManager(), "com.talvero.activities.INFO_DIALOG_TAG");
    }

    /**
     * Handles Bluetooth (10280) and location (10281) results; other codes go to the base class. A
     * denial with no rationale on offer leads to the settings dialog, a denial with a rationale to
     * a continue dialog, both answered in onButtonClicked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
    {
        if (requestCode == 10280)
        {
            // An empty result array, as when the request is interrupted, counts as denied.
            if (results.length < 1 || results[0] != PackageManager.PERMISSION_GRANTED)
            {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, RadarUtils.getRequiredPermissions()[0]))
                {
                    int message = R.string.bluetooth_permission_settings;
                    // From API level S onward the messages with the _31 suffix are used.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        message = R.string.bluetooth_permission_settings_31;

                    (new AlertDialogFragment.AlertDialogBuilder(this)).setTitleRes(R.string.permission_title).setMessageRes(message).setPositiveButtonRes(R.string.app_settings).setNegativeButtonRes(R.string.ok).show(this.getSupportFragmentManager(), "com.talvero.activities.BT_PERMISSION_DISABLED_TAG");
                }
                else
                {
                    int message = R.string.bluetooth_permission_denied;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        message = R.string.bluetooth_permission_denied_31;

                    (new AlertDialogFragment.AlertDialogBuilder(this)).setTitleRes(R.string.permission_title).setMessageRes(message).setPositiveButtonRes(R.string.continue_button).setNegativeButtonRes(R.string.ok).show(this.getSupportFragmentManager(), "com.talvero.activities.BT_PERMISSION_DIALOG_TAG");
                }
            }
            else if (this.ensureBluetoothEnabled())
            {
                int message = R.string.permission_granted;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    message = R.string.bluetooth_permission_granted_31;

                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                controller.onPermissionGranted();
                this.showV1Picker();
            }
        }
        else if (requestCode == 10281)
        {
            // Granting location goes straight on to toggle eSAVVY, completing the press that
            // asked.
            if (results.length == 1 && results[0] == PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(this, R.string.permission_granted, Toast.LENGTH_SHORT).show();
                this.toggleEsavvy();
            }
            else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_FINE_LOCATION"))
            {
                (new AlertDialogFragment.AlertDialogBuilder(this)).setTitle(this.getResources().getString(R.string.permission_title)).setMessage(this.getResources().getString(R.string.esavvy_location_rationale)).setPositiveButtonRes(R.string.continue_button).setNegativeButtonRes(R.string.ok).show(this.getSupportFragmentManager(), "com.talvero.activities.ESAVVY_PERMISSION_RATIONALE_DIALOG_TAG");
            }
            else
            {
                (new AlertDialogFragment.AlertDialogBuilder(this)).setTitleRes(R.string.permission_title).setMessageRes(R.string.esavvy_location_settings).setPositiveButtonRes(R.string.app_settings).setNegativeButtonRes(R.string.ok).show(this.getSupportFragmentManager(), "com.talvero.activities.ESAVVY_PERMISSION_DISABLED_DIALOG_TAG");
            }
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, results);
        }
    }

    /**
     * Saves the three flags restored in onCreate, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("WAS_LEGACY_MODE_KEY", mIsLegacy);
        outState.putBoolean("WHAT_SHOWING_ALL_PROFILES_KEY", mProfileAdapter.isShowingAll());
        outState.putBoolean("PREVIOUSLY_REQUESTED_BT_ENABLE_PERMISSION", mBtAdapterRequested);
    }

    public void onSettingsClicked(View view)
    {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Flips between the full list and the short one, with the button text saying what the next
     * press does.
     */
    public void onShowMoreClicked(View view)
    {
        boolean showingAll = mProfileAdapter.isShowingAll();
        mProfileAdapter.setShowAll(!showingAll);
        mShowMore.setText(!showingAll ? R.string.show_less : R.string.show_more);
    }

    /**
     * Restarts the repaint loop and rebuilds the screen from controller state: blink phase, device
     * button, promo, audio, profile to screens, status and error texts, a name prompt for an
     * unmatched profile, the upgrade banner, and finally the broadcast receiver.
     */
    @Override
    public void onStart()
    {
        // The blink phase restarts at true, so the first tick flips it to false.
        refreshEnabled = true;
        mRepaintHandler.postDelayed(this::repaint, 120L);
        mDeviceButton.setActivated(controller.isConnectedToDevice());
        super.onStart();
        // The promo dialog shows when the alert flag is set and one is not already open.
        if (controller.isAlertEnabled() && !this.hasDialog("LEGAL_DISCLAIMER_TAG "))
        {
            PromoDialogFragment.newInstance().show(this.getSupportFragmentManager(), "LEGAL_DISCLAIMER_TAG ");
        }
        mViewPager.refresh();
        // A pending audio refresh requested elsewhere is consumed once here.
        if (controller.isAudioRefreshPending())
        {
            controller.setAudioRefreshPending(false);
            this.tryAudioSession();
        }
        Profile currentProfile = controller.getCurrentProfile();
        for (int index = 0; index < mListeners.size(); index++)
            mListeners.get(index).onProfileChanged(currentProfile);

        mDeviceStatus.setText(controller.getStatusText());
        refreshProfileViews(true);
        if (controller.isSearching())
        {
            mDeviceError.setVisibility(View.VISIBLE);
            mDeviceError.setText(controller.getDeviceName());
            mDockedText.setText(R.string.docked_demo);
        }
        else
        {
            if (controller.isConnectionLost())
            {
                mDeviceError.setVisibility(View.VISIBLE);
                mDeviceError.setText(R.string.connection_lost_error);
            }
            else
            {
                mDeviceError.setVisibility(View.GONE);
            }
            mDockedText.setText(R.string.docked_connected);
        }
        // A pending unmatched profile gets the same name prompt as onProfileChanged, shown only if
        // one is not already open, as after recreation.
        if (controller.isConnectedToDevice() && !controller.isSearching() && !controller.isProfileReady() && !controller.isProfileLoading() && controller.hasPendingProfile())
        {
            mDeviceStatus.setText(R.string.status_pending_profile);
            mProfileAdapter.setExpanded(false);
            mEmptyText.setVisibility(View.GONE);
            if (!this.hasDialog("com.talvero.activities.PROFILE_NAME_FOR_UNMATCHED_PROFILE_DIALOG_TAG"))
            {
                (new TextInputDialogFragment.TextInputBuilder(this)).setTitleRes(R.string.profile_name_title).setMessageRes(R.string.profile_name_message).setPositiveButtonRes(R.string.profile_name_save).setNegativeButtonRes(R.string.cancel).setParcelable(currentProfile).setMaxCharacterLength(40).setMaxLines(1).setCancelable(false).show(this.getSupportFragmentManager(), "com.talvero.activities.PROFILE_NAME_FOR_UNMATCHED_PROFILE_DIALOG_TAG");
            }
        }
        boolean hasPendingUpgrade = controller.hasUpgradeAvailable(controller.getSerialNumber());
        mBanner.setVisibility(hasPendingUpgrade ? View.VISIBLE : View.GONE);
        if (hasPendingUpgrade)
            mUpgradeText.setText(R.string.upgrade_banner);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talvero.controllers.ACTION_LOCATION_AVAILABLE");
        filter.addAction("com.talvero.controllers.ACTION_ESAVVY_DISABLED_PHYSICAL_CONNECTED");
        filter.addAction("com.talvero.controllers.ACTION_RECOVERY_AVAILABLE");
        filter.addAction("com.talvero.controllers.ACTION_UPGRADE_AVAILABLE");
        filter.addAction("com.talvero.controllers.ACTION_UPGRADE_INCOMPLETE_AVAILABLE");
        filter.addAction("com.talvero.fragments.dialogs.PROFILE_WRITE_FAILURE");
        filter.addAction("com.talvero.fragments.dialogs.PROFILE_WRITE_SUCCESS");
        // Registered after the views are refreshed above, so broadcasts apply to the restored
        // state.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Stops the repaint loop and broadcasts; clearing screens and stopping audio is skipped during
     * a configuration change, so a rotation keeps them.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // Removing with null drops the pending repaint and the delayed audio settings launch.
        mRepaintHandler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        mOptionsText.setSelected(false);
        if (!isChangingConfigurations())
        {
            resetScreens();
            if (mAlertBeeper != null)
                mAlertBeeper.stop();
        }
    }

    public void onTechDisplayClicked(View view)
    {
        // The second argument passes whether the light button is currently activated.
        this.showDialog(AudioAdjusterDialogFragment.newInstance(true, mDeviceToolbar.lightBulbButton.isActivated()), "com.talvero.activities.TECH_DISPLAY_DIALOG_TAG");
    }

    @Override
    public void removeScreen(Screen screen)
    {
        mListeners.remove(screen);
    }

    /**
     * Looks up the named profile, keeps it as held and asks for confirmation with it attached; the
     * answer arrives in onButtonClicked.
     */
    @Override
    public void onDeleteRequested(String profileName)
    {
        if (profileName != null)
        {
            mHeldProfile = controller.getProfileByName(profileName);
            String message = this.getString(R.string.delete_profile_message, mHeldProfile.getName());
            (new AlertDialogFragment.AlertDialogBuilder(this)).setTitleRes(R.string.delete_profile_title).setMessage(message).setPositiveButtonRes(R.string.delete).setNegativeButtonRes(R.string.cancel).setParcelable(mHeldProfile).show(this.getSupportFragmentManager(), "DELETE_PROFILE_DIALOG_TAG");
        }
    }

    public final void initHooks()
    {
    }

    @Override
    public void onDismissed(DialogFragment fragment)
    {
    }

    /**
     * Shows the audio explanation until it is answered. After that, audio runs when enabled and
     * either not searching or demo audio is allowed; a fresh beeper replaces any old one and
     * volume keys control music. Otherwise the beeper is released and volume keys go back to the
     * default stream.
     */
    public final void tryAudioSession()
    {
        if (!AudioSettings.isFunctionalityExplanationShown(this))
        {
            if (!this.hasDialog("AUDIO_FEATURES_EXP_DIALOG"))
            {
                (new AlertDialogFragment.AlertDialogBuilder(this)).setTitleRes(R.string.audio_intro_title).setMessageRes(R.string.audio_intro_message).setPositiveButtonRes(R.string.audio_intro_setup).setNegativeButtonRes(R.string.audio_intro_later).setCancelable(false).show(this.getSupportFragmentManager(), "AUDIO_FEATURES_EXP_DIALOG");
            }
            return;
        }
        AudioSettings audioSettings = AudioSettings.load(this);
        if (audioSettings.getAudioEnabled() && (!controller.isSearching() || audioSettings.getDemoAudioEnabled()))
        {
            // An existing beeper is released before it is replaced.
            if (mAlertBeeper != null)
                mAlertBeeper.release();
            mAlertBeeper = BeeperController.create(this, audioSettings);
            mAlertBeeper.start(this, audioSettings);
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            return;
        }
        if (mAlertBeeper != null)
        {
            mAlertBeeper.release();
            mAlertBeeper = null;
        }
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    /**
     * Shows the profile name as status, reloads the list, then sends the profile to each screen.
     */
    @Override
    public void onProfileLoaded(Profile profile)
    {
        mDeviceStatus.setText(profile.getName());
        refreshProfileViews(true);
        for (int index = 0; index < this.mListeners.size(); ++index)
            mListeners.get(index).onProfileChanged(profile);
    }

    /**
     * Passes the profile, or null for a new one, to the editor.
     */
    public final void openProfileEditor(Profile profile)
    {
        Intent intent = new Intent(this, V1ProfileActivity.class);
        intent.putExtra("com.talvero.controllers.profile.EXTRA_PROFILE", profile);
        this.startActivity(intent);
    }

    @Override
    public void onEdit(String profileName)
    {
        openProfileEditor(controller.getProfileByName(profileName));
    }

    public final void showV1Picker()
    {
        // The old picker is dismissed first so only one stays open.
        this.dismissDialog("V1C_PICKER_TAG");
        BluetoothDevicePickerDialog.newInstance(Connection.detectTransport(this)).show(this.getSupportFragmentManager(), "V1C_PICKER_TAG");
    }

    /**
     * Forwards the device version to each screen.
     */
    @Override
    public void onVersionChanged(double version)
    {
        for (int index = 0; index < mListeners.size(); ++index)
            mListeners.get(index).onVersion(version);
    }

    /**
     * Selected mirrors the enabled setting. Activated needs not searching and device support; it
     * is then true when location is ignored and not stale, and otherwise follows auto-mute,
     * because the else binds to the innermost if. Example: enabled, supported, ignoreLocation set
     * but stale location gives activated equal to isAutoMute().
     */
    public final void refreshModeBehindPanel()
    {
        EsavvySettings esavvySettings = controller.getUpgradeSettings();
        if (esavvySettings.enabled)
        {
            mDeviceToolbar.esavvyButton.setSelected(true);
            boolean activated = false;
            if (!controller.isSearching())
                if (controller.isESavvySupported())
                    if (esavvySettings.ignoreLocation && !controller.isLocationStale())
                        activated = true;
                    else
                        activated = controller.isAutoMute();
            mDeviceToolbar.esavvyButton.setActivated(activated);
        }
        else
        {
            mDeviceToolbar.esavvyButton.setSelected(false);
            mDeviceToolbar.esavvyButton.setActivated(false);
        }
    }

    /**
     * A ready profile expands the list and swaps the profile area for the empty view; reload
     * refreshes profiles first so the count used for show more is current, with the same
     * more-than-six rule as reloadProfiles.
     */
    public final void refreshProfileViews(boolean reload)
    {
        boolean loaded = controller.isProfileReady();
        mProfileAdapter.setExpanded(loaded);
        if (reload)
            mProfileAdapter.loadProfiles(this);

        mProfileArea.setVisibility(loaded ? View.GONE : View.VISIBLE);
        mEmptyText.setVisibility(loaded ? View.VISIBLE : View.GONE);

        boolean showMore = mProfileAdapter.getProfileCount() > 6;
        mShowMore.setVisibility(showMore ? View.VISIBLE : View.GONE);
        if (showMore)
            mShowMore.setText(mProfileAdapter.isShowingAll() ? R.string.show_less : R.string.show_more);
    }

    /**
     * An incompatible profile leaves the picker open behind an info dialog; a compatible one
     * closes the picker and opens the write dialog.
     */
    @Override
    public void onProfileSelected(BaseDialogFragment fragment, Profile profile)
    {
        if (!this.controller.matchesBogeyMode(profile))
        {
            (new AlertDialogFragment.AlertDialogBuilder(this)).setTitleRes(R.string.profile_incompatible_title).setMessageRes(R.string.profile_incompatible_message).setPositiveButtonRes(R.string.ok_button).show(this.getSupportFragmentManager(), "com.talvero.activities.INFO_DIALOG_TAG");
            return;
        }

        fragment.dismiss();
        ProfileWriteDialog.newInstance(profile).show(this.getSupportFragmentManager(), "PROFILE_ACTION_DIALOG_TAG");
    }

    /**
     * Profiles with custom sweeps, for extended data, or custom settings otherwise, must pass
     * checkFeatures against the device's sweep bands; all others pass at once.
     */
    public final boolean shouldConfirmProfile(Profile newProfile)
    {
        ProfileData data = ProfileData.of(newProfile);
        if (data instanceof ExtendedProfileData ? ((ExtendedProfileData) data).hasCustomSweeps() : data.hasCustomSettings())
            return checkFeatures(newProfile.getIntervals(), controller.getSettings().getSweepBands());
        return true;
    }
}
