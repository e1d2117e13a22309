/*
 * Settings screen for background alerts, built on an AlertSettings object loaded from saved state,
 * the launch intent or stored preferences. A master checkbox turns background mode on and gates
 * the other toggles. Each of the four band toggles (Ka, K, Ku, X) writes its alert flag and
 * enables its sub-toggle, which writes the in-box flag for the same band. Turning the master on
 * while notifications are disabled unchecks it again and starts the POST_NOTIFICATIONS request
 * flow, whose results and dialogs come back through onRequestPermissionsResult and
 * onButtonClicked. Edits stay in memory and survive recreation until the apply menu item hands
 * them to the controller and closes the screen.
 */
package com.talvero.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.talvero.R;

import androidx.appcompat.app.ActionBar;
import app.alerts3.AlertSettings;
import app.bluetooth.BaseActivity;
import androidx.core.app.ActivityCompat;
import app.dialogs.AlertDialogFragment;
import app.base.BaseDialogFragment;
import app.io.RadarUtils;
import app.radar.model.Band;

public class BackgroundModeActivity extends BaseActivity {
    /**
     * Bound to the notify-on-laser-alert setting and enabled only while background mode is on.
     */
    public CheckBox bgRunToggle;
    /**
     * The master toggle; its listener routes every change through setBackgroundModeEnabled.
     */
    public CheckBox enableToggle;
    /**
     * Each sub-toggle holds its band's in-box flag and is enabled only when background mode is on
     * and its band toggle is checked.
     */
    public CheckBox firstModeSubToggle;
    public CheckBox firstModeToggle;
    public CheckBox fourthModeSubToggle;
    public CheckBox fourthModeToggle;
    public CheckBox secondModeSubToggle;
    public CheckBox secondModeToggle;
    /**
     * Working copy edited by every handler; it is saved in instance state and passed on only from
     * the apply menu item.
     */
    public AlertSettings settings;
    public CheckBox thirdModeSubToggle;
    public CheckBox thirdModeToggle;

    /**
     * Uses the settings captured in bindSettings rather than reading the field.
     */
    public final void onEnableChecked(AlertSettings alertSettings, CompoundButton compoundButton, boolean z) {
        setBackgroundModeEnabled(z, alertSettings);
    }

    public final void onBgRunChecked(CompoundButton compoundButton, boolean z) {
        settings.setNotifyOnLaserAlert(z);
    }

    /**
     * Unchecking a band disables its sub-toggle but leaves the stored in-box flag as it was.
     */
    public final void onFirstModeChecked(CompoundButton compoundButton, boolean z) {
        firstModeSubToggle.setEnabled(z);
        settings.setAlertByBand(Band.Ka.toString(), z);
    }

    public final void onFirstModeSubChecked(CompoundButton compoundButton, boolean z) {
        settings.setInBoxByBand(Band.Ka.toString(), z);
    }

    public final void onSecondModeChecked(CompoundButton compoundButton, boolean z) {
        secondModeSubToggle.setEnabled(z);
        settings.setAlertByBand(Band.K.toString(), z);
    }

    public final void onSecondModeSubChecked(CompoundButton compoundButton, boolean z) {
        settings.setInBoxByBand(Band.K.toString(), z);
    }

    public final void onThirdModeChecked(CompoundButton compoundButton, boolean z) {
        thirdModeSubToggle.setEnabled(z);
        settings.setAlertByBand(Band.Ku.toString(), z);
    }

    public final void onThirdModeSubChecked(CompoundButton compoundButton, boolean z) {
        settings.setInBoxByBand(Band.Ku.toString(), z);
    }

    public final void onFourthModeChecked(CompoundButton compoundButton, boolean z) {
        fourthModeSubToggle.setEnabled(z);
        settings.setAlertByBand(Band.X.toString(), z);
    }

    public final void onFourthModeSubChecked(CompoundButton compoundButton, boolean z) {
        settings.setInBoxByBand(Band.X.toString(), z);
    }

    /**
     * Always asks with force off, so the rationale dialog may appear first.
     */
    public final boolean requestPermission(int i) {
        return requestNotificationPermission(i, false);
    }

    // Returns true when a rationale dialog is shown instead of the system permission request
    public final boolean requestNotificationPermission(int i, boolean z) {
        final String[] strArr = {"android.permission.POST_NOTIFICATIONS"};
        // The system request goes out directly when forced or when Android reports that no
        // rationale is needed. Otherwise the rationale dialog is shown, and its positive button
        // comes back here with force on.
        if (z || !ActivityCompat.shouldShowRequestPermissionRationale(this, strArr[0])) {
            // 10270 is the request code that onRequestPermissionsResult matches.
            ActivityCompat.requestPermissions(this, strArr, 10270);
            return false;
        }
        new AlertDialogFragment.AlertDialogBuilder(this).setTitle(getResources().getString(R.string.permission_dialog_title)).setMessage(getResources().getString(R.string.permission_dialog_message)).setPositiveButtonRes(R.string.alert_action_ok).setNegativeButtonRes(R.string.cancel).show(getSupportFragmentManager(), "com.talvero.activities.BG_SETTINGS_NOTIFY_PERM_RATIONALE_DIALOG_TAG");
        return true;
    }

    public final void bindSettings(final AlertSettings alertSettings) {
        boolean backgroundModeOn = alertSettings.getBackgroundModeOn();
        // This listener is attached before setChecked, so restoring an enabled state fires
        // onEnableChecked and runs the notification check at once. CompoundButton calls it only
        // when the checked state actually changes.
        this.enableToggle.setOnCheckedChangeListener((button, checked) -> onEnableChecked(alertSettings, button, checked));
        this.enableToggle.setChecked(backgroundModeOn);
        this.bgRunToggle.setEnabled(backgroundModeOn);
        // Every other toggle gets its saved value before its listener is attached, so binding
        // writes nothing back to the settings.
        this.bgRunToggle.setChecked(alertSettings.getNotifyOnLaserAlert());
        this.bgRunToggle.setOnCheckedChangeListener((button, checked) -> onBgRunChecked(button, checked));
        this.firstModeToggle.setEnabled(backgroundModeOn);
        this.firstModeToggle.setChecked(alertSettings.getAlertByBand(Band.Ka.toString()));
        this.firstModeToggle.setOnCheckedChangeListener((button, checked) -> onFirstModeChecked(button, checked));
        // Example: with mode on and Ka unchecked, the Ka sub-toggle shows its saved value but is
        // disabled.
        this.firstModeSubToggle.setEnabled(backgroundModeOn && this.firstModeToggle.isChecked());
        this.firstModeSubToggle.setChecked(alertSettings.getInBoxByBand(Band.Ka.toString()));
        this.firstModeSubToggle.setOnCheckedChangeListener((button, checked) -> onFirstModeSubChecked(button, checked));
        this.secondModeToggle.setEnabled(backgroundModeOn);
        this.secondModeToggle.setChecked(alertSettings.getAlertByBand(Band.K.toString()));
        this.secondModeToggle.setOnCheckedChangeListener((button, checked) -> onSecondModeChecked(button, checked));
        this.secondModeSubToggle.setEnabled(backgroundModeOn && this.secondModeToggle.isChecked());
        this.secondModeSubToggle.setChecked(alertSettings.getInBoxByBand(Band.K.toString()));
        this.secondModeSubToggle.setOnCheckedChangeListener((button, checked) -> onSecondModeSubChecked(button, checked));
        this.thirdModeToggle.setEnabled(backgroundModeOn);
        this.thirdModeToggle.setChecked(alertSettings.getAlertByBand(Band.Ku.toString()));
        this.thirdModeToggle.setOnCheckedChangeListener((button, checked) -> onThirdModeChecked(button, checked));
        this.thirdModeSubToggle.setEnabled(backgroundModeOn && this.thirdModeToggle.isChecked());
        this.thirdModeSubToggle.setChecked(alertSettings.getInBoxByBand(Band.Ku.toString()));
        this.thirdModeSubToggle.setOnCheckedChangeListener((button, checked) -> onThirdModeSubChecked(button, checked));
        this.fourthModeToggle.setEnabled(backgroundModeOn);
        this.fourthModeToggle.setChecked(alertSettings.getAlertByBand(Band.X.toString()));
        this.fourthModeToggle.setOnCheckedChangeListener((button, checked) -> onFourthModeChecked(button, checked));
        this.fourthModeSubToggle.setEnabled(backgroundModeOn && this.fourthModeToggle.isChecked());
        this.fourthModeSubToggle.setChecked(alertSettings.getInBoxByBand(Band.X.toString()));
        this.fourthModeSubToggle.setOnCheckedChangeListener((button, checked) -> onFourthModeSubChecked(button, checked));
    }

    @Override
    public void onButtonClicked(BaseDialogFragment baseDialogFragment, DialogInterface dialogInterface, int i) {
        // The early return also skips the superclass handling for dialogs without a tag.
        String dialogTag = baseDialogFragment.getDialogTag();
        if (dialogTag == null) {
            return;
        }
        if (!dialogTag.equals("com.talvero.activities.BG_SETTINGS_NOTIFY_PERM_DISABLED_DIALOG_TAG")) {
            // -1 is DialogInterface.BUTTON_POSITIVE. Forcing the request here stops the rationale
            // dialog from reopening on every OK.
            if (dialogTag.equals("com.talvero.activities.BG_SETTINGS_NOTIFY_PERM_RATIONALE_DIALOG_TAG") && i == -1) {
                requestNotificationPermission(10270, true);
            }
        } else if (i == -1) {
            // Opens this app's system details page, where notifications can be turned back on by
            // hand.
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
            intent.setData(Uri.fromParts("package", "com.talvero", null));
            startActivity(intent);
        }
        // Runs for every tagged dialog, including the two handled above.
        super.onButtonClicked(baseDialogFragment, dialogInterface, i);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like back, and returning false leaves navigation to onBackPressed.
        onBackPressed();
        return false;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_background_mode);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBarHelper = getSupportActionBar();
        actionBarHelper.setDisplayHomeAsUpEnabled(true);
        actionBarHelper.setDisplayShowHomeEnabled(true);
        this.enableToggle = (CheckBox) findViewById(R.id.enableToggle);
        this.bgRunToggle = (CheckBox) findViewById(R.id.bgRunToggle);
        this.firstModeToggle = (CheckBox) findViewById(R.id.firstModeToggle);
        this.firstModeSubToggle = (CheckBox) findViewById(R.id.firstModeSubToggle);
        this.secondModeToggle = (CheckBox) findViewById(R.id.secondModeToggle);
        this.secondModeSubToggle = (CheckBox) findViewById(R.id.secondModeSubToggle);
        this.thirdModeToggle = (CheckBox) findViewById(R.id.thirdModeToggle);
        this.thirdModeSubToggle = (CheckBox) findViewById(R.id.thirdModeSubToggle);
        this.fourthModeToggle = (CheckBox) findViewById(R.id.fourthModeToggle);
        this.fourthModeSubToggle = (CheckBox) findViewById(R.id.fourthModeSubToggle);
        Intent intent = getIntent();
        // Saved state wins over the intent so in-progress edits survive recreation; preferences
        // are the fallback for a launch without the extra.
        if (bundle != null) {
            this.settings = (AlertSettings) bundle.getParcelable("EXTRA_BACKGROUND_MODE_SETTINGS");
        } else {
            if (intent.hasExtra("EXTRA_BACKGROUND_MODE_SETTINGS")) {
                this.settings = (AlertSettings) intent.getParcelableExtra("EXTRA_BACKGROUND_MODE_SETTINGS");
            } else {
                this.settings = AlertSettings.readPreferences(this);
            }
        }
        // The migration-setup flag defaults to false when the extra is absent.
        setDialogSuppressed(intent.getBooleanExtra("EXTRA_MIGRATION_SETUP", false));
        // Must run after every findViewById above, because binding touches all ten checkboxes.
        bindSettings(this.settings);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_with_apply, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.menu_apply) {
            return super.onOptionsItemSelected(menuItem);
        }
        // This is the only place in this class that passes the edited settings on.
        controller.updateServiceSettings(this, this.settings);
        Toast.makeText(this, R.string.configuration_saved, Toast.LENGTH_SHORT).show();
        finish();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        if (i == 10270) {
            // Re-checking the toggle re-enters setBackgroundModeEnabled with the permission now
            // given.
            if (iArr.length == 0 || strArr.length == 0) {
                // Empty arrays come from an interrupted request, and the master toggle stays
                // unchecked.
                return;
            }
            if (iArr.length == 1 && iArr[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.notify_permission_granted, Toast.LENGTH_SHORT).show();
                this.enableToggle.setChecked(true);
                return;
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, strArr[0])) {
                // Denied but still explainable: the rationale is shown again under the same tag,
                // so OK retries the request.
                new AlertDialogFragment.AlertDialogBuilder(this).setTitle(getResources().getString(R.string.notify_permission_denied_title)).setMessage(getResources().getString(R.string.permission_dialog_message)).setPositiveButtonRes(R.string.alert_action_ok).setNegativeButtonRes(R.string.cancel).show(getSupportFragmentManager(), "com.talvero.activities.BG_SETTINGS_NOTIFY_PERM_RATIONALE_DIALOG_TAG");
                return;
            } else {
                // Denied with no rationale offered, as after a permanent refusal; OK on this
                // dialog opens the app's system settings.
                new AlertDialogFragment.AlertDialogBuilder(this).setTitleRes(R.string.notify_permission_denied_title).setMessageRes(R.string.notify_permission_denied_message).setPositiveButtonRes(R.string.go_to_notify_settings).setNegativeButtonRes(R.string.cancel).show(getSupportFragmentManager(), "com.talvero.activities.BG_SETTINGS_NOTIFY_PERM_DISABLED_DIALOG_TAG");
                return;
            }
        }
        // Any other request code goes to the superclass.
        super.onRequestPermissionsResult(i, strArr, iArr);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Uses the key that onCreate reads first, which keeps unapplied edits across recreation.
        bundle.putParcelable("EXTRA_BACKGROUND_MODE_SETTINGS", this.settings);
    }

    public final void setBackgroundModeEnabled(boolean z, AlertSettings alertSettings) {
        // Only turning the mode on is blocked when notifications are off; turning it off always
        // goes through.
        if (z && RadarUtils.areNotificationsDisabled(this)) {
            // Unchecking fires onEnableChecked again with false, which stores the mode as off and
            // disables the dependents before the request starts.
            this.enableToggle.setChecked(false);
            requestPermission(10270);
            return;
        }
        alertSettings.setBackgroundModeOn(z);
        this.bgRunToggle.setEnabled(z);
        this.firstModeToggle.setEnabled(z);
        // A sub-toggle needs both the master on and its band checked; for example, mode on with K
        // checked enables the K sub-toggle.
        this.firstModeSubToggle.setEnabled(z && this.firstModeToggle.isChecked());
        this.secondModeToggle.setEnabled(z);
        this.secondModeSubToggle.setEnabled(z && this.secondModeToggle.isChecked());
        this.thirdModeToggle.setEnabled(z);
        this.thirdModeSubToggle.setEnabled(z && this.thirdModeToggle.isChecked());
        this.fourthModeToggle.setEnabled(z);
        CheckBox checkBox3 = this.fourthModeSubToggle;
        boolean z2 = false;
        if (z && this.fourthModeToggle.isChecked()) {
            z2 = true;
        }
        checkBox3.setEnabled(z2);
    }
}
