/*
 * Edits the eSavvy settings. onCreate loads an EsavvySettings object into the settings field, and
 * bindSettings wires each checkbox and the speed picker to write straight into that object. The
 * object is persisted only when the save menu item is chosen. Turning the location checkbox on
 * needs fine location permission. The request, the optional rationale dialog, the permission
 * result and the dialog button callbacks form one loop tied together by a single request code and
 * two dialog tags. The speed threshold is held in km/h and converted to and from mph for display
 * when mphEnabled is set.
 */
package com.talvero.activities;

import app.dialogs.AlertDialogFragment;

import app.dialogs.DialogClickListener;

import app.alerts3.EsavvySettings;

import androidx.core.app.ActivityCompat;

import androidx.core.content.PermissionChecker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import app.base.BaseDialogFragment;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.talvero.R;
import com.talvero.widgets.SpeedPicker;

import app.bluetooth.BaseActivity;

public class ESavvyActivity extends BaseActivity implements SpeedPicker.SpeedPickerChangeListener, DialogClickListener {
	/**
	 * Matched in onRequestPermissionsResult to tell this screen's location request from others,
	 * which go to the superclass.
	 */
	private static final int ESAVVY_SETTINGS_LOCATION_PERM_REQ_CODE = 10290;
	/**
	 * These dialog tags identify the permission dialogs in onButtonClicked and
	 * dismissConnectionDialogs, so each dialog must be shown with the tag those methods check.
	 */
	private static final String TAG_ESAVVY_SETTINGS_PERM_RATIONALE_DIALOG = "com.talvero.activities.ESAVVY_SETTINGS_PERM_RATIONALE_DIALOG_TAG";
	private static final String TAG_ESAVVY_SETTINGS_PERM_DISABLED_DIALOG = "com.talvero.activities.ESAVVY_SETTINGS_PERM_DISABLED_DIALOG_TAG";
	private static final String TAG_ESSAVY_DID_YOU_KNOW = "ESSAVY_DID_YOU_KNOW_TAG";

	public CheckBox firstOptionBox;
	public CheckBox secondOptionBox;
	public CheckBox thirdOptionBox;
	public CheckBox fourthOptionBox;
	public CheckBox fifthOptionBox;
	public CheckBox sixthOptionBox;
	public CheckBox seventhOptionBox;
	public CheckBox locationBox;
	public ImageButton infoButton;
	public SpeedPicker speedPicker;

	public EsavvySettings settings;

	/**
	 * Returns true when it showed the rationale dialog instead of requesting. That happens only
	 * when bForce is false and the system says a rationale should be shown. Otherwise it asks the
	 * system for the permission and returns false, and the answer arrives in
	 * onRequestPermissionsResult. Passing bForce true, as the rationale dialog's positive button
	 * does, skips the rationale so the dialog is not shown twice.
	 */
	public final boolean requestLocationPermissionForced(int reqCode, boolean bForce) {
		final String[] perms;

		perms = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION
		};

		if (!bForce && ActivityCompat.shouldShowRequestPermissionRationale(this, perms[0])) {
			new AlertDialogFragment.AlertDialogBuilder(this)
			.setTitle(getResources().getString(R.string.esavvy_permission_explanation))
			.setMessage(getResources().getString(R.string.esavvy_permission_rationale))
			.setPositiveButtonRes(R.string.continue_str)
			.setNegativeButtonRes(R.string.cancel)
			.show(getSupportFragmentManager(), TAG_ESAVVY_SETTINGS_PERM_RATIONALE_DIALOG);
			return true;
		}

		ActivityCompat.requestPermissions(this, perms, reqCode);
		return false;
	}

	public final boolean requestLocationPermissionWithCode(int reqCode) {
		return requestLocationPermissionForced(reqCode, false);
	}

	/**
	 * Runs after the checkbox has toggled, so bChecked is the new state. The settings parameter
	 * shadows the field. When enabling without permission, the box is unchecked again and the
	 * method returns. A later grant in onRequestPermissionsResult re-checks it and enables the
	 * settings, so settings.enabled changes only once permission is held.
	 */
	public final void onLocationToggled(EsavvySettings settings, View v) {
		boolean bChecked = locationBox.isChecked();

		// user trying to enable location service? then check for location service 
		// permission, no permission -> request it
		if (bChecked && !settings.enabled) {
			int permState = PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
			
			if (permState != PackageManager.PERMISSION_GRANTED) {
				requestLocationPermissionWithCode(ESAVVY_SETTINGS_LOCATION_PERM_REQ_CODE);
				locationBox.setChecked(false);
				return;
			}
		}

		// When this returns true, the explanation dialog is shown and dismissOnClickExplanation is
		// called right after.
		boolean bFirstTime = EsavvySettings.isOnClickExplanationShown(this);

		// show the "did you know" explanation
		if (bFirstTime) {
			new AlertDialogFragment.AlertDialogBuilder(this)
			.setTitleRes(R.string.esavvy_did_you_know)
			.setMessageRes(R.string.esavvy_automatically_enable_message)
			.setIconId(R.drawable.ic_info_black_24dp)
			.setPositiveButtonRes(R.string.ok)
			.show(getSupportFragmentManager(), TAG_ESSAVY_DID_YOU_KNOW);

			// only show the message once.
			EsavvySettings.dismissOnClickExplanation(this);
		}

		// set the eSavvy settings to this state
		settings.enabled = bChecked;

		setControlsEnabled(bChecked);
	}

	/**
	 * Covers the seven option boxes and the speed picker. The location box and the info button
	 * stay usable so eSavvy can always be switched back on.
	 */
	public final void setControlsEnabled(boolean bState) {
		firstOptionBox.setEnabled(bState);
		secondOptionBox.setEnabled(bState);
		thirdOptionBox.setEnabled(bState);
		fourthOptionBox.setEnabled(bState);
		fifthOptionBox.setEnabled(bState);
		sixthOptionBox.setEnabled(bState);
		seventhOptionBox.setEnabled(bState);
		speedPicker.setEnabled(bState);
	}

	/**
	 * The checkbox listeners write into the esavvy parameter, but the speed code below reads the
	 * settings field. onCreate therefore assigns the field before calling this, so both refer to
	 * the same object.
	 */
	public final void bindSettings(final EsavvySettings esavvy) {
		// the other settings are only editable while eSavvy is on
		setControlsEnabled(esavvy.enabled);

		locationBox.setChecked(esavvy.enabled);
		locationBox.setOnClickListener((v) -> onLocationToggled(esavvy, v));

		infoButton.setOnClickListener((v) -> showInfoDialog(v));
		
		firstOptionBox.setChecked(esavvy.batterySaver);
		firstOptionBox.setOnCheckedChangeListener((v, ch) -> esavvy.batterySaver = ch);

		secondOptionBox.setChecked(esavvy.unmuting);
		secondOptionBox.setOnCheckedChangeListener((v, ch) -> esavvy.unmuting = ch);

		thirdOptionBox.setChecked(esavvy.laser);
		thirdOptionBox.setOnCheckedChangeListener((v, ch) -> esavvy.laser = ch);

		fourthOptionBox.setChecked(esavvy.kaBand);
		fourthOptionBox.setOnCheckedChangeListener((v, ch) -> esavvy.kaBand = ch);

		fifthOptionBox.setChecked(esavvy.kBand);
		fifthOptionBox.setOnCheckedChangeListener((v, ch) -> esavvy.kBand = ch);

		sixthOptionBox.setChecked(esavvy.xBand);
		sixthOptionBox.setOnCheckedChangeListener((v, ch) -> esavvy.xBand = ch);

		seventhOptionBox.setChecked(esavvy.kuBand);
		seventhOptionBox.setOnCheckedChangeListener((v, ch) -> esavvy.kuBand = ch);

		// the threshold is stored in km/h
		speedPicker.setSpeedUnit(settings.mphEnabled);
		float threshold = settings.speedThreshold;

		if (settings.mphEnabled) {
			// Example: a stored 100 km/h gives 100 × 0.621371 = 62.1371, rounded to 62 mph. In
			// km/h mode the value is only floored.
			threshold = Math.round(threshold * 0.621371f);
		}

		speedPicker.setSpeed((int)Math.floor(threshold));
	}

	@Override
	public void onSpeedChanged(int speed) {
		// Picker values are in the unit the picker shows; storage is always km/h.
		final EsavvySettings set = settings;

		if (set.mphEnabled) {
			// The cast truncates. For example, 62 mph becomes 62 × 1.60934 = 99.78 and is stored
			// as 99 km/h.
			speed = (int)(speed * 1.60934f);
		}

		set.speedThreshold = speed;
	}

	@Override
	public void onButtonClicked(BaseDialogFragment dialog, DialogInterface di, int which) {
		// A dialog without a tag returns early and skips the superclass handler; tagged dialogs
		// always reach it after the checks below.
		String dialogTag = dialog.getTag();
		
		if (dialogTag == null) {
			return;
		}
		
		if (dialogTag.equals(TAG_ESAVVY_SETTINGS_PERM_RATIONALE_DIALOG)) {
			if (which == Dialog.BUTTON_POSITIVE) {
				// The rationale dialog's Continue button sends the real request, forced so the
				// rationale is not shown again.
				requestLocationPermissionForced(ESAVVY_SETTINGS_LOCATION_PERM_REQ_CODE, true);
			}
		}

		// permission has been denied, send the user to the app settings to enable it manually
		else if (dialogTag.equals(TAG_ESAVVY_SETTINGS_PERM_DISABLED_DIALOG)) {
			if (which == Dialog.BUTTON_POSITIVE) {
				ESavvyActivity activity = ESavvyActivity.this;
				// Opens the system details screen for the package named in the URI, where the user
				// can grant the permission by hand.
				Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

				i.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
				i.setData(Uri.fromParts("package", "com.talvero", null));
				activity.startActivity(i);
			}
		}
		
		super.onButtonClicked(dialog, di, which);
	}

	/**
	 * No-op click handler; the info dialog's OK button uses it so the click only closes the
	 * dialog.
	 */
	public static void ignoreDialogClick(DialogInterface di, int which) {
	}

	/**
	 * The dialog is not cancelable, so only its OK button dismisses it. It uses the clicked view's
	 * context and needs no activity state, which lets it be static.
	 */
	public static void showInfoDialog(View v) {
		AlertDialog.Builder ab = new AlertDialog.Builder(v.getContext());

		ab.setCancelable(false);
		ab.setTitle(R.string.esavvy_volume_unmuting);
		ab.setMessage(R.string.esavvy_unmuting_info);
		ab.setPositiveButton(R.string.ok, (dialog, which) -> {
			ignoreDialogClick(dialog, which);
		});
		ab.show();
	}

	/**
	 * Each of these static setters copies a checkbox state into one settings flag, with the same
	 * effect as the listeners that bindSettings installs.
	 */
	public static void applyBatterySaver(EsavvySettings settings, CompoundButton button, boolean bCheck) {
		settings.batterySaver = bCheck;
	}

	public static void applyUnmuting(EsavvySettings settings, CompoundButton button, boolean bCheck) {
		settings.unmuting = bCheck;
	}

	public static void applyLaser(EsavvySettings settings, CompoundButton button, boolean bCheck) {
		settings.laser = bCheck;
	}

	public static void applyKaBand(EsavvySettings settings, CompoundButton button, boolean bCheck) {
		settings.kaBand = bCheck;
	}

	public static void applyKBand(EsavvySettings settings, CompoundButton button, boolean bCheck) {
		settings.kBand = bCheck;
	}

	public static void applyXBand(EsavvySettings settings, CompoundButton button, boolean bCheck) {
		settings.xBand = bCheck;
	}

	public static void applyKuBand(EsavvySettings settings, CompoundButton button, boolean bCheck) {
		settings.kuBand = bCheck;
	}

	// ui framework
	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return false;
	}

	@Override
	public void dismissConnectionDialogs() {
		// Also closes the two permission dialogs so they do not outlive the state they were shown
		// for.
		super.dismissConnectionDialogs();

		dismissDialog(TAG_ESAVVY_SETTINGS_PERM_RATIONALE_DIALOG);
		dismissDialog(TAG_ESAVVY_SETTINGS_PERM_DISABLED_DIALOG);
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.activity_esavvy);

		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		ActionBar ab = getSupportActionBar();

		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowHomeEnabled(true);

		locationBox = findViewById(R.id.espsavvy_gps);
		infoButton = findViewById(R.id.image_unmuting_info);
		firstOptionBox = findViewById(R.id.esavvy_battery_saver);
		secondOptionBox = findViewById(R.id.esavvy_volume_unmuting);
		thirdOptionBox = findViewById(R.id.esavvy_laser);
		fourthOptionBox = findViewById(R.id.esavvy_fourth);
		fifthOptionBox = findViewById(R.id.esavvy_fifth);
		sixthOptionBox = findViewById(R.id.esavvy_sixth);
		seventhOptionBox = findViewById(R.id.esavvy_seventh);
		speedPicker = findViewById(R.id.esavvy_speedpicker);
		// This activity receives both speed and unit changes from the picker.
		speedPicker.setSpeedPickerChangeListener(this);

		// Must be assigned before bindSettings, which reads the field for the speed picker.
		settings = EsavvySettings.load(this);
		bindSettings(settings);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_esavvy, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		case R.id.esavvy_save:
			EsavvySettings set = settings;
			boolean display = false;

			// Saving with eSavvy on is refused when a device is connected and the device list is
			// not empty. eSavvy is switched off in memory and on the checkbox, nothing is saved,
			// and the activity stays open, so the user must save again.
			if (set.enabled && controller.isConnectedToDevice()) {
				if (controller.getDeviceList().size() > 0) {
					display = true;
				}
			}

			if (display) {
				settings.enabled = false;
				locationBox.setChecked(false);
				new AlertDialog.Builder(this).setTitle(R.string.esavvy_off_alert)
					.setMessage(R.string.esavvy_turn_off_alert_msg_str2)
					.setPositiveButton(R.string.cancel, null)
					.setCancelable(true)
					.show();
				return true;
			}

			// The settings are persisted first and then handed to the controller; the toast and
			// finish follow only on this path.
			EsavvySettings.save(this, set);
			controller.applyUpgradeSettings(this, set);

			Toast.makeText(this, R.string.esavving_settings_saved, Toast.LENGTH_SHORT).show();

			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int reqCode, final String[] permName, int[] permStates) {
		if (reqCode == ESAVVY_SETTINGS_LOCATION_PERM_REQ_CODE) {
			// A grant completes the toggle that onLocationToggled abandoned: the box is checked,
			// the settings enabled and the option controls unlocked.
			if (permStates.length == 1 && permStates[0] == PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this, R.string.esavvy_gps_enabled_msg, Toast.LENGTH_SHORT).show();
				locationBox.setChecked(true);

				settings.enabled = true;
				setControlsEnabled(true);
			}
			else {
				// A denial that still allows a rationale shows it again under the same tag, so
				// Continue leads back to a forced request. Otherwise the system will no longer
				// ask, and the dialog offers the app settings screen instead.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
					new AlertDialogFragment.AlertDialogBuilder(this)
					.setTitle(getResources().getString(R.string.permission_denied_location_title))
					.setMessage(getResources().getString(R.string.esavvy_permission_rationale))
					.setPositiveButtonRes(R.string.continue_str)
					.setNegativeButtonRes(R.string.cancel)
					.show(getSupportFragmentManager(), TAG_ESAVVY_SETTINGS_PERM_RATIONALE_DIALOG);
				}
				else {
					new AlertDialogFragment.AlertDialogBuilder(this)
					.setTitleRes(R.string.permission_denied_location_title)
					.setMessageRes(R.string.permission_explain_go_to_app_settings)
					.setPositiveButtonRes(R.string.goto_app_settings)
					.setNegativeButtonRes(R.string.cancel)
					.show(getSupportFragmentManager(), TAG_ESAVVY_SETTINGS_PERM_DISABLED_DIALOG);
				}
			}
		}
		else {
			super.onRequestPermissionsResult(reqCode, permName, permStates);
		}
	}

	@Override
	public void onUnitChanged(String unit) {
		// Only the flag changes; the stored threshold stays in km/h.
		settings.mphEnabled = unit.equalsIgnoreCase("MPH");
	}
}
