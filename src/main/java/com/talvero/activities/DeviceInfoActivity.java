/*
 * Shows details of the connected radar device. On creation it fills some fields directly from the
 * controller and sends several requests through the current Connection, whose replies come back
 * through the *Async methods. Each *Async method receives (result, error), swaps the order and
 * posts the matching update method to the UI thread, because views may only be changed there. Each
 * update method shows a fallback string when error is non-null and otherwise formats the result
 * into a string resource template. initViews must run after setContentView and before any update
 * touches a view field.
 */
package com.talvero.activities;

import app.callbacks.Connection;

import app.radar.model.BoxState;

import device.DeviceModel;

import app.profile.Profile;

import app.bluetooth.BluetoothSupport;

import app.bluetooth.ConnectionType;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.talvero.R;

import app.bluetooth.BaseActivity;

public class DeviceInfoActivity extends BaseActivity {
	/**
	 * View references bound by initViews; they are null until it runs, so no update method may be
	 * called before that.
	 */
	public TextView nameView;
	public TextView versionView;
	public TextView serialView;
	public TextView addressView;
	public TextView speedView;
	public TextView bandView;
	public TextView thumbwheelView;
	public TextView hardwareView;
	public TextView tempView;
	public TextView appVersionView;
	public TextView platformView;

	/**
	 * Installs the toolbar as action bar with an up arrow, which onSupportNavigateUp handles, then
	 * binds every view field to its id in the inflated layout.
	 */
	public final void initViews() {
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		nameView = findViewById(R.id.device_info_name);
		versionView = findViewById(R.id.device_info_version);
		serialView = findViewById(R.id.device_info_serial);
		addressView = findViewById(R.id.device_info_address);
		speedView = findViewById(R.id.device_info_speed);
		bandView = findViewById(R.id.device_info_active_band);
		thumbwheelView = findViewById(R.id.device_info_thumbwheel_lockout);
		hardwareView = findViewById(R.id.device_info_hw_version);
		tempView = findViewById(R.id.device_info_battery);
		appVersionView = findViewById(R.id.device_info_viper_version);
		platformView = findViewById(R.id.device_info_viper_platform);
	}

	/**
	 * Any non-null error, even the empty string onCreate passes for a missing name, selects the
	 * not-available text; the error's content is never shown.
	 */
	public final void updateName(String error, String result) {
		if (error != null) {
			nameView.setText(R.string.not_available);
			return;
		}

		nameView.setText(getString(R.string.device_info_tmpl_str1, result));
	}

	// thread ui
	public final void updateNameAsync(String name, String error) {
		// The callback delivers (name, error) while updateName takes (error, name), so the lambda
		// swaps them; every *Async method below does the same.
		runOnUiThread(() -> updateName(error, name));
	}

	/**
	 * Only the first character of the band string is inspected: a band starting with 'T' shows yes
	 * for the thumbwheel lockout row and anything else shows no. An error shows not-available for
	 * the band and no for the lockout.
	 */
	public final void updateBandInfo(String err, String band) {
		int resId;

		if (err != null) {
			bandView.setText(R.string.not_available);
			resId = R.string.no;
			thumbwheelView.setText(resId);
			return;
		}

		bandView.setText(getString(R.string.device_info_tmpl_str1, band));

		switch (band.charAt(0)) {
		case 'T':
			resId = R.string.yes;
			break;
		default:
			resId = R.string.no;
			break;
		}

		thumbwheelView.setText(resId);
	}

	// thread ui
	public final void updateBandInfoAsync(String band, String err) {
		runOnUiThread(() -> updateBandInfo(err, band));
	}

	public final void updateHardware(String err, String hardware) {
		if (err != null) {
			hardwareView.setText(R.string.not_available);
			return;
		}

		hardwareView.setText(getString(R.string.device_info_tmpl_str1, hardware));
	}

	// thread ui
	public final void updateHardwareAsync(String hardware, String err) {
		runOnUiThread(() -> updateHardware(err, hardware));
	}

	public final void updateTemp(String error, String result) {
		if (error != null) {
			tempView.setText(R.string.not_available);
			return;
		}

		tempView.setText(getString(R.string.device_info_tmpl_str1, result));
	}

	// thread ui
	public final void updateTempAsync(String result, String error) {
		runOnUiThread(() -> updateTemp(error, result));
	}

	public final void updateVersion(String error, String result) {
		if (error != null) {
			// Version and address fall back to the unknown text and use the decimal template,
			// unlike the other fields, which use the not-available text and the string template.
			versionView.setText(R.string.unknown);
			return;
		}

		versionView.setText(getString(R.string.device_info_tmpl_decimal1, result));
	}

	// thread ui
	public final void updateVersionAsync(String version, String error) {
		runOnUiThread(() -> updateVersion(error, version));
	}

	public final void updateSerial(String error, String serial) {
		if (error != null) {
			serialView.setText(R.string.not_available);
			return;
		}

		serialView.setText(getString(R.string.device_info_tmpl_str1, serial));
	}

	// thread ui
	public final void updateSerialAsync(String serial, String error) {
		runOnUiThread(() -> updateSerial(error, serial));
	}

	public final void updateAddress(String error, String address) {
		if (error != null) {
			addressView.setText(R.string.unknown);
			return;
		}

		addressView.setText(getString(R.string.device_info_tmpl_decimal1, address));
	}

	// thread ui
	public final void updateAddressAsync(String address, String error) {
		runOnUiThread(() -> updateAddress(error, address));
	}

	/**
	 * An error returns without touching speedView, so it keeps whatever visibility and text the
	 * layout gave it. Otherwise the text is the speed label, the number, a space, the unit and
	 * then the source tag with no space, for example 55 mph(Thumbwheel).
	 */
	public final void updateSpeed(String error, BoxState result) {
		if (error != null) return;

		// The speed is narrowed to a byte before being appended as a number.
		byte speed = (byte) result.getSpeed();
		String unit = "mph";
		boolean bUseMph = true;

		Profile profile = controller.getCurrentProfile();

		// kph only for metric profiles that don't force mph
		if (profile != null) {
			// The profile's SAVVY settings keep their speeds in mph unless unit conversion is off;
			// no profile at all gives mph.
			bUseMph = profile.getSettings().unitConversion;
		}

		// Only a profile whose unitConversion flag is false switches the unit to kph.
		if (!bUseMph) {
			unit = "kph";
		}

		StringBuilder sb = new StringBuilder(getString(R.string.device_info_speed))
			.append(speed)
			.append(" ")
			.append(unit)
			.append(result.isOverridden() ? "(Overridden)" : "(Thumbwheel)");

		speedView.setVisibility(View.VISIBLE);
		speedView.setText(sb.toString());
	}

	// thread ui
	public final void updateSpeedAsync(BoxState result, String error) {
		runOnUiThread(() -> updateSpeed(error, result));
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_info);
		initViews();

		Connection connection = controller.getConnection();
		BluetoothDevice device;
		String name = null;

		if (connection != null) {
			DeviceModel model = connection.getModel();

			// The name is the one the connected device reports and the address its Bluetooth
			// address (none in demo); the connection's own model is queried for version and serial,
			// the other requests target fixed models, and the results can arrive in any order.
			updateName(controller.getDeviceName() == null ? "" : null, controller.getDeviceName());
			connection.requestDetails(model, this::updateVersionAsync);

			connection.requestInfo(model, this::updateSerialAsync);
			device = connection.getDevice();
			// With no BluetoothDevice, the empty error string makes updateAddress show the unknown
			// text.
			updateAddress(device == null ? "" : null, device == null ? null : device.getAddress());

			connection.requestBoxState(this::updateSpeedAsync);
			connection.requestInfo(DeviceModel.CONCEALED_DISPLAY, this::updateBandInfoAsync);
			connection.requestInfo(DeviceModel.REMOTE_AUDIO, this::updateHardwareAsync);
		}

		// The separate Bluetooth-name field takes a real device name when not searching and the
		// emulated name while searching. The connection type's name is the last fallback. This
		// runs whether or not a connection exists.
		if (!controller.isSearching()) {
			device = controller.getDevice();
			name = device != null ? device.getName() : null;

			if (name != null) {
				// An empty name is normalised to null so the single check below covers both cases.
				if (name.isEmpty()) name = null;
			}
		}
		else {
			name = getString(R.string.emulate_device_name);
		}

		if (name == null || name.isEmpty()) {
			ConnectionType mode = controller.getConnectionType();

			// Any connection type other than LE, including null, falls back to the SPP label.
			if (mode == ConnectionType.LE) {
				name = ConnectionType.LE.toString();
			}
			else {
				name = ConnectionType.SPP.toString();
			}
		}

		((TextView) findViewById(R.id.device_info_bluetooth_name)).setText(name);

		if (connection != null) {
			// The reply goes to tempView, which is bound to the battery row of the layout.
			connection.requestInfo(DeviceModel.V1CONNECTION, this::updateTempAsync);
		}

		appVersionView.setText(getString(R.string.device_info_tmpl_str1, "4.3.15"));

		String supportsMFiS = "No";

		// The platform row shows Yes or No depending on what BluetoothSupport.isSupported reports
		// for this activity.
		if (BluetoothSupport.isSupported(this)) {
			supportsMFiS = "Yes";
		}

		platformView.setText(getString(R.string.device_info_tmpl_str2, supportsMFiS));
	}
}
