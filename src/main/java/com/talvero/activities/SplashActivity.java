/*
 * Gates app startup. Before moving on to the home or upgrade screen, it makes sure the legal
 * agreement is accepted, Bluetooth LE is supported, legacy data is migrated, the required
 * permissions are granted, Bluetooth is on and a device is stored or picked. onCreate cleans
 * upgrade files after a version change, restores the prompt flags and launches the agreement if
 * needed. Each onResume then walks the checks in that order, and every check ends in a return, a
 * prompt, a dialog or a delayed proceedToNextScreen. Dialog and permission results come back
 * through the listener callbacks, and the resulting activity and permission results lead to
 * another onResume. The boolean flags, kept across recreation in the saved state, stop any prompt
 * from repeating.
 */
package com.talvero.activities;

import app.callbacks.Connection;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.base.BaseDialogFragment;
import app.dialogs.AlertDialogFragment;
import app.dialogs.BluetoothDevicePickerDialog;
import app.dialogs.DialogCancelListener;
import app.dialogs.DialogClickListener;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import com.talvero.R;
import com.talvero.controllers.DeviceManager;

import app.io.DebugLog;
import app.io.RadarUtils;
import app.upgrade.UpgradeUtils;

import java.io.File;

import app.bluetooth.BluetoothSupport;
import app.bluetooth.ConnectionType;

/**
 * Implements the picker and dialog listener interfaces so that dialogs shown from here report
 * their button presses, cancels and device choice back to this activity.
 */
public class SplashActivity extends AppCompatActivity implements BluetoothDevicePickerDialog.OnDeviceChosenListener, DialogClickListener, DialogCancelListener
{
    /**
     * Every delayed move to the next screen is posted on this one handler, so onStop can drop all
     * of them at once.
     */
    public Handler handler;
    /**
     * onResume runs again after the system permission dialog closes, so this flag limits the
     * automatic permission request to one per activity instance.
     */
    public boolean previouslyRequestedLocation = false;
    private static final String PREVIOUSLY_REQUESTED_LOCATION = "PREVIOUSLY_REQUESTED_LOCATION_PERMISSION";
    private static final String PREVIOUSLY_REQUESTED_BT_ENABLE = "PREVIOUSLY_REQUESTED_BT_ENABLE_PERMISSION";
    /**
     * Set when the enable-Bluetooth prompt is launched, so a later resume with Bluetooth still off
     * moves on instead of prompting again.
     */
    public boolean previouslyRequestedBtEnable = false;
    /**
     * Set just before opening the app's settings screen, so that a resume after returning still
     * without permission shows a toast and moves on.
     */
    public boolean previouslySentToSettings = false;
    private static final String PREVIOUSLY_SENT_TO_SETTINGS = "PREVIOUSLY_SENT_TO_SETTINGS";
    /**
     * Holds the result of MigrateActivity.needsMigration from the first create; while true,
     * onResume skips the legacy migration branch.
     */
    public boolean freshInstall = false;
    public static final String EXTRA_FRESH_INSTALL = "EXTRA_FRESH_INSTALL";

    /**
     * onButtonClicked routes on these dialog tags: the rationale and permission tags share one
     * Yes/No handling, and the disabled tag offers the settings screen.
     */
    private static final String LOCATION_RATIONALE_TAG = "com.talvero.activities.LOCATION_RATIONALE_DIALOG_TAG";
    private static final String LOCATION_PERM_TAG = "com.talvero.activities.LOCATION_PERMISSION_DIALOG_TAG";
    private static final String LOCATION_PERM_DISABLED_TAG = "com.talvero.activities.LOCATION_PERMISSION_DISABLED_TAG";

    private static final String TAG = "Splash";

    /**
     * Compares the installed versionCode with the one stored last time. The default of
     * Byte.MIN_VALUE (-128) is used when nothing is stored, so unless the installed code is -128,
     * a first run also counts as a change and triggers the cleanup.
     */
    public final void clearCacheOnVersionChange(Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            SharedPreferences sharedPreferences = context.getSharedPreferences ("ValentinePreferences", MODE_PRIVATE);
            int versionCode = sharedPreferences.getInt ("com.talvero.V1CONNECTION_VERSION_CODE", Byte.MIN_VALUE);

            if (packageInfo.versionCode != versionCode)
            {
                // Upgrade files are cleaned before the new code is stored.
                UpgradeUtils.cleanUpgradeFiles (context);

                SharedPreferences.Editor ed = sharedPreferences.edit ();
                ed.putInt ("com.talvero.V1CONNECTION_VERSION_CODE", packageInfo.versionCode);
                // commit writes synchronously; once the stored code matches, later launches of the
                // same version skip the cleanup.
                ed.commit();
            }

        }
        catch (PackageManager.NameNotFoundException e)
        {
            // If package info can't be read, only the stack trace is printed: no cleanup runs and
            // no code is stored.
            e.printStackTrace ();

        }

    }

    /*
    Utility method to delete legacy SharedPreferences file
     */
    public final void deleteLegacyPreferences (Context context, String prefFileName)
    {
        // deleteSharedPreferences returns true only when the file was removed; migrateSavedDevice
        // calls this after it has read the legacy values.
        if (context.deleteSharedPreferences(prefFileName) )
        {
            DebugLog.logDebug(TAG,"Deleted the legacy ESP Library SharedPreferences file");
        }
        else
        {
            DebugLog.logDebug(TAG,"Failed to delete the legacy ESP Library SharedPreferences file");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 101 is the legal agreement, launched from onCreate and from the reopen
        // button below.
        if (requestCode == 101)
        {
            // Any result other than RESULT_OK, including backing out, shows a dialog that can't be
            // cancelled, so the user must either reopen the agreement or exit.
            if (resultCode != Activity.RESULT_OK)
            {
                new AlertDialog.Builder(this).setTitle(R.string.legal_agreement_title)
                        .setMessage(R.string.legal_agreement_reopen)
                        .setPositiveButton(R.string.legal_agreement_reopen_button, (dialog, which) -> {
                            //Opens up EULA again
                            Intent intent = new Intent(this,LegalAgreementActivity.class);
                            // Reopening uses the same code 101, so each refusal comes back through
                            // this branch until the user accepts or exits.
                            startActivityForResult(intent, 101);
                        })
                        .setNegativeButton(R.string.legal_agreement_cancel_button, (dialog, which) -> {
                            // Exiting is required if not accepted.This handler gives the user time to read toast before exiting
                            new Handler().postDelayed(() -> finish(), 3000);
                            // The finish is posted on a new Handler rather than the field, so
                            // handler.removeCallbacksAndMessages in onStop does not cancel it.
                            Toast.makeText(SplashActivity.this, R.string.exiting, Toast.LENGTH_SHORT).show();
                        }).setCancelable(false).show();
            }
        }
        //User denied the request to enable Bluetooth
        if (requestCode == 100 && resultCode != Activity.RESULT_OK)
        {
            // Request code 100 is the enable-Bluetooth prompt from onResume. On the resume that
            // follows a refusal, previouslyRequestedBtEnable is already true, so the flow moves on
            // after the delay.
            Toast.makeText(this, R.string.permissions_not_granted, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //clear the upgrade files if the version code changed
        clearCacheOnVersionChange (this);

        // Created before any onResume path posts to it.
        handler = new Handler();

        // Restoring the flags after recreation, such as a rotation, keeps the prompts that were
        // already shown from being shown again.
        if (savedInstanceState != null)
        {
            previouslyRequestedLocation = savedInstanceState.getBoolean(PREVIOUSLY_REQUESTED_LOCATION);
            previouslySentToSettings = savedInstanceState.getBoolean(PREVIOUSLY_SENT_TO_SETTINGS);
            freshInstall = savedInstanceState.getBoolean(EXTRA_FRESH_INSTALL);
            previouslyRequestedBtEnable = savedInstanceState.getBoolean(PREVIOUSLY_REQUESTED_BT_ENABLE);
        }
        else
        {
            //first time launching app - see if anything needs migrated
            freshInstall = MigrateActivity.needsMigration(this);
        }

        // Only move on to the home screen if the agreement has been accepted
        if (!LegalAgreementActivity.isDisclaimerAccepted(this))
        {
            // onResume returns early while the agreement is not accepted, so nothing else in the
            // flow runs until this activity returns RESULT_OK.
            Intent intent = new Intent(this, LegalAgreementActivity.class);
            intent.putExtra("com.talvero.activitiesEXTRA_FORCE_LEGAL_AGREEMENT_ACCEPTANCE", true);
            startActivityForResult(intent, 101);
        }
    }

    @Override
    public void onButtonClicked(BaseDialogFragment dialog, DialogInterface dialogInterface, int i)
    {
        String tag = dialog.getTag();
        if (LOCATION_RATIONALE_TAG.equals(tag) || LOCATION_PERM_TAG.equals(tag))
        {
            // Yes passes shouldRequest true, so the system request is made directly and the
            // rationale dialog is not shown again.
            if (i == Dialog.BUTTON_POSITIVE)
            {
                requestPermissionOrShowRationale(300, true);
            }
            else if (i == Dialog.BUTTON_NEGATIVE)
            {
                Toast.makeText(this, R.string.permissions_not_granted, Toast.LENGTH_SHORT).show();
                // No continues without the permission after a 2.5 s delay, long enough for the
                // toast to be read.
                handler.postDelayed(this::proceedToNextScreen, 2500);
            }
        }
        else if (LOCATION_PERM_DISABLED_TAG.equals(tag))
        {
            if (i == Dialog.BUTTON_POSITIVE)
            {
                // Opens this app's details page in system settings. The flag is set before the
                // start call so the resume after returning takes the moved-on path.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                Uri uri = Uri.fromParts("package", "com.talvero", null);
                intent.setData(uri);
                previouslySentToSettings = true;
                startActivity(intent);
            }
            else
            {
                // Any other button of the disabled-permission dialog continues without the
                // permission.
                Toast.makeText(this, R.string.permissions_not_granted, Toast.LENGTH_SHORT).show();
                handler.postDelayed(this::proceedToNextScreen, 2500);
            }
        }
    }

    @Override
    public void onCancelled(BaseDialogFragment dialog, DialogInterface dialogInterface)
    {
        // Only cancelling the device picker is handled; it moves on with no device stored.
        // Cancelling the other dialogs does nothing here.
        if ("V1C_PICKER_TAG".equals(dialog.getTag()))
        {
            Toast.makeText(this, R.string.permissions_not_granted, Toast.LENGTH_SHORT).show();
            handler.postDelayed(this::proceedToNextScreen, 2500);
        }
    }

    @Override
    public void onDeviceChosen(Dialog dialog, BluetoothDevice device, ConnectionType connectionType)
    {
        // The chosen device and its connection type are stored first, so the next screen finds a
        // stored device.
        DeviceManager.getInstance(this).storeAndSetDevice(device, connectionType);

        handler.postDelayed(this::proceedToNextScreen, 2500L);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only code 300 is handled. An empty grantResults array counts as a denial, and only the
        // first result is checked. A grant needs no work here, because the resume that follows
        // finds the permissions present.
        if(requestCode == 300 && (grantResults.length < 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED))
        {
            // If a rationale should be shown, the user can still be asked, so the Yes/No dialog's
            // Yes re-requests. Otherwise further requests are blocked, so the dialog under the
            // disabled tag offers Settings. On Android 12 and newer the message text differs.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, RadarUtils.getRequiredPermissions()[0]))
            {
                new AlertDialogFragment.AlertDialogBuilder(this).setTitleRes(R.string.location_permission_title)
                        .setMessageRes(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? R.string.scanning_without_location_pos_button_txt : R.string.location_permission_missing)
                        .setPositiveButtonRes(R.string.yes)
                        .setNegativeButtonRes(R.string.no)
                        .show(getSupportFragmentManager(),LOCATION_PERM_TAG);
            } else
            {
                // Permission denied verbiage depends upon Android OS version.
                new AlertDialogFragment.AlertDialogBuilder(this).setTitleRes(R.string.location_permission_title)
                        .setMessageRes( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? R.string.scanning_without_location_pos_button_txt_dont_ask_again: R.string.location_permission_missing_cant_ask_again)
                        .setPositiveButtonRes(R.string.settings)
                        .setNegativeButtonRes(R.string.no)
                        .show(getSupportFragmentManager(),LOCATION_PERM_DISABLED_TAG);
            }
            // The Toast repeats the error in case the permissions dialog isn't seen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                // A toast goes with either dialog and uses text chosen by OS version.
                Toast.makeText(this, R.string.scanning_without_location_toast, Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(this, R.string.location_permission_missing_toast, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Until the agreement is accepted, onActivityResult drives the flow and nothing below
        // runs.
        if(!LegalAgreementActivity.isDisclaimerAccepted(this))
        {
            return;
        }

        // Without Bluetooth LE support, the rest of the checks are skipped and the flow moves on
        // after the toast.
        if(!BluetoothSupport.isSupported(this))
        {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            handler.postDelayed(this::proceedToNextScreen, 2500);
            return;
        }

        // The legacy saved device is moved into DeviceManager before MigrateActivity starts, and
        // the return stops this resume there.
        if (!freshInstall && MigrateActivity.hasNewDatabase(this) && !MigrateActivity.isLegacyMigrated(this)) {
            migrateSavedDevice(this);
            Intent intent = new Intent(this, MigrateActivity.class);
            startActivity(intent);
            return;
        }

        /*
        If no permissions are set, launch the permission screen - otherwise, move on to the
        next step of the workflow.
        */
        if (!RadarUtils.hasRequiredPermissions(this))
        {
            // The first resume with missing permissions asks once. requestPermission may show the
            // app's rationale dialog in place of the system request.
            if (!previouslyRequestedLocation)
            {
                previouslyRequestedLocation = true;
                requestPermission(300);
                return;
            }

            // If the flags rule out both branches, this resume does nothing and the flow waits for
            // a dialog callback.
            if (previouslySentToSettings)
            {
                Toast.makeText(this, R.string.permissions_not_granted, Toast.LENGTH_SHORT).show();
                handler.postDelayed(this::proceedToNextScreen, 2500);
            }
        } else
        {
            // Want feedback to user if BT is supported but not enabled
            BluetoothAdapter btAdapter = BluetoothSupport.getAdapter(this);
            // Reached only after isSupported passed above.
            if (!btAdapter.isEnabled()) {
                if (!previouslyRequestedBtEnable) {
                    previouslyRequestedBtEnable = true;
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The outcome arrives in onActivityResult with code 100, and the next onResume
                    // re-checks the adapter.
                    startActivityForResult(enableBtIntent, 100);
                }
                else
                {
                    // Bluetooth was already requested and is still not enabled - redirect
                    handler.postDelayed(this::proceedToNextScreen, 2500);
                }
            } else if (DeviceManager.hasStoredDevice(this))
            {
                // A device stored earlier skips the picker.
                handler.postDelayed(this::proceedToNextScreen, 2500);
            } else
            {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment f = fm.findFragmentByTag("V1C_PICKER_TAG");
                // Looking the picker up by tag stops repeated resumes or a recreation from
                // stacking a second picker on the restored one.
                if (f == null)
                {
                    // since only V1C can get here, decide which type of Bluetooth to allow
                    BluetoothDevicePickerDialog.newInstance(Connection.detectTransport(this)).show(ft, "V1C_PICKER_TAG");
                }
            }
        }
    }

    /**
     * The automatic variant: it may show the rationale dialog instead of requesting.
     */
    private boolean requestPermission(int requestCode)
    {
        return requestPermissionOrShowRationale(requestCode, false);
    }

    /**
     * Helper method for handling permissions when using the re-usable AlertDialogFragment.
     *
     * @param requestCode Which permission (or set of permissions) is being requested?
     * @param shouldRequest Should the permission be requested? If the user is clicking 'yes'
     *                      in a dialog box, this should be true.
     * @return true if the rationale dialog was shown instead of requesting the permission
     */
    private boolean requestPermissionOrShowRationale(int requestCode, final boolean shouldRequest)
    {
        // Only the first required permission decides both whether a rationale is due and which
        // wording the dialog uses.
        String [] permissions = RadarUtils.getRequiredPermissions();

        // A forced request or one needing no rationale goes straight to the system dialog and
        // returns false. The result then arrives in onRequestPermissionsResult with the same code.
        if (shouldRequest || !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]))
        {
            ActivityCompat.requestPermissions(this,permissions, requestCode);
            return false;

        } else
        {
            String titleResource, messageResource;
            // Both strings contain a %misc% placeholder that is filled in below; for example, a
            // title of "%misc% access needed" would become "Location access needed".
            titleResource = getResources().getString(R.string.background_access_needed);
            messageResource = getResources().getString(R.string.background_message);

            if (permissions[0] == Manifest.permission.ACCESS_FINE_LOCATION) {
                // Loc permission. Replace the background / bluetooth verbiage in associated title, message.
                titleResource = titleResource.replace("%misc%", "Location");
                messageResource = messageResource.replace("%misc%", "Location");
            } else {
                // If not of type Loc permission, then it's either a Bluetooth Connect or BLE perm.
                //  Reassign the title and message verbiage accordingly.
                titleResource = titleResource.replace("%misc%", "Bluetooth");
                messageResource = messageResource.replace("%misc%", "Bluetooth");
            }
             // Shown under the rationale tag, so its Yes re-enters this method through
             // onButtonClicked with shouldRequest true.
             new AlertDialogFragment.AlertDialogBuilder(this).setTitle(titleResource)
                    .setMessage(messageResource)
                    .setPositiveButtonRes(R.string.yes)
                    .setNegativeButtonRes(R.string.no)
                    .show(getSupportFragmentManager(), LOCATION_RATIONALE_TAG);

            return true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save state so some actions aren't repeated
        outState.putBoolean(PREVIOUSLY_REQUESTED_LOCATION, previouslyRequestedLocation);
        // These keys are read back in onCreate when savedInstanceState is not null.
        outState.putBoolean(PREVIOUSLY_SENT_TO_SETTINGS, previouslySentToSettings);
        outState.putBoolean(EXTRA_FRESH_INSTALL, freshInstall);
        outState.putBoolean(PREVIOUSLY_REQUESTED_BT_ENABLE, previouslyRequestedBtEnable);
    }

    @Override
    public void onStop()
    {
        // Prevent callbacks to the home/demo screen if this activity has been stopped for some reason.
        super.onStop();
        // Drops any pending proceedToNextScreen so a stopped splash can't launch the next screen.
        // A later onResume can post it again.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Both branches finish this activity, so the splash is not left on the back stack.
     */
    public final void proceedToNextScreen()
    {
        /*
         * If any listener uses the UI, go to the UpgradeActivity; otherwise go to the main screen.
         */

        if (DeviceManager.getInstance(this).anyListenerUsesUi())
        {
            // TaskStackBuilder.startActivities starts UpgradeActivity as a fresh task, clearing
            // the current one.
            TaskStackBuilder taskBuilder = TaskStackBuilder.create(SplashActivity.this);
            taskBuilder.addNextIntent(new Intent(SplashActivity.this, UpgradeActivity.class));
            taskBuilder.startActivities();
        }
        else
        {
            startActivity(new Intent(this, HomeValentineActivity.class));
        }

        this.finish();
    }

    public final void migrateSavedDevice(Context context)
    {
        // Builds the app's shared_prefs directory from the parent of the files directory, so the
        // legacy XML file can be checked for before its values are read.
        File dir = new File (context.getFilesDir().getParent() + "/shared_prefs/");
        if (dir.exists()) {
            // check if property file exists before accessing
            File propertyFilePath = new File(dir, "com.valentine.esp.savedData" + ".xml");
            if (propertyFilePath.exists())
            {
                // it exists, so get reference to it and start reading the saved property values
                SharedPreferences savedPrefs = context.getSharedPreferences("com.valentine.esp.savedData", Context.MODE_PRIVATE);
                // The defaults of an empty address and type 0 mean no saved device, and both must
                // be set for migration to go ahead.
                String savedAddress = savedPrefs.getString("com.valentine.esp.LastBlueToothConnectedDevice", "");
                int savedConnectionType = savedPrefs.getInt("com.valentine.esp.ConnectionType", 0);
                if (!savedAddress.isEmpty() && savedConnectionType != 0)
                {
                    ConnectionType type = ConnectionType.Invalid;

                    // Stored type 1 maps to SPP and 2 to LE; any other value stays Invalid. For
                    // example, an address with type 2 is stored as an LE device.
                    if (savedConnectionType == 1)
                    {
                        type = ConnectionType.SPP;
                    } else if (savedConnectionType == 2)
                    {
                        type = ConnectionType.LE;
                    }

                    // The legacy file is deleted after any read with a non-empty address and
                    // non-zero type, so a record with an unknown type is dropped without being
                    // stored.
                    if (type != ConnectionType.Invalid)
                    {
                        // all is good so store the saved device
                        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                        // getRemoteDevice builds a BluetoothDevice object from the saved address
                        // string so DeviceManager can store it.
                        BluetoothDevice device = btAdapter.getRemoteDevice(savedAddress);
                        DeviceManager.storeDevice(device, type, context);
                    }
                    // whether the migration was successful or not, delete the 'SavedData' file
                    deleteLegacyPreferences(context, "com.valentine.esp.savedData");
                }
            }
        }
    }
}
