package app.dialogs;

import com.talvero.R;

import app.base.BaseDialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.Fragment;
import app.bluetooth.BluetoothConnectListener;
import app.bluetooth.BluetoothDeviceInfo;
import app.bluetooth.BluetoothScanner;
import app.bluetooth.BluetoothSupport;
import app.bluetooth.ConnectionType;
import app.bluetooth.DeviceListAdapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A dialog that displays Bluetooth devices in range. The user can select a device and the dialog
 * will return the selected value either to its activity or to its parent.
 */
public class BluetoothDevicePickerDialog extends BaseDialogFragment implements BluetoothConnectListener, DeviceListAdapter.DeviceSelectionListener {

	//region Fields
	/**
	 * Responsible for looking for Bluetooth devices.
	 */
	public BluetoothScanner scanner;
	/**
	 * A {@link Handler} used for posting actions onto the UI thread.
	 */
	public Handler refreshHandler;
	/**
	 * A {@link ConnectionType} indicating which Bluetooth transport is active.
	 */
	public ConnectionType connectionType;
	/**
	 * A {@link DeviceListAdapter} used for supplying a Bluetooth device to the device list.
	 */
	public DeviceListAdapter deviceAdapter;
	//endregion

	//region Public interfaces

	public interface OnDeviceChosenListener {
		/**
		 * The device is null when the user picks demo mode.
		 */
		void onDeviceChosen(Dialog dialog, BluetoothDevice device, ConnectionType type);
	}

	//endregion

	/**
	 * Used for creating a new instance of {@link BluetoothDevicePickerDialog}.
	 * @param connectionType
	 * 		An enum value indicating which Bluetooth transport is currently active.
	 * @return
	 * 		An instance of {@link BluetoothDevicePickerDialog}.
	 */
	public static BluetoothDevicePickerDialog newInstance(ConnectionType connectionType) {
		BluetoothDevicePickerDialog frag = new BluetoothDevicePickerDialog();
		Bundle args = new Bundle();

		// The transport is stored as an enum ordinal, so reordering ConnectionType changes how
		// saved arguments are read.
		args.putInt(CONN_TYPE_KEY, connectionType.ordinal());
		frag.setArguments(args);

		return frag;
	}

	@Override
	public void onStart() {
		super.onStart();
		// A single prune is scheduled 5 seconds after start; it is not scheduled again.
		refreshHandler.postDelayed(() -> pruneFarDevices(), 5_000);
		scanner.startScan(connectionType);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Removes the pending prune so it cannot run after the dialog stops.
		refreshHandler.removeCallbacksAndMessages(null);
		scanner.stopScan();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		@SuppressLint("InflateParams")
		View contentView = getActivity().getLayoutInflater().inflate(R.layout.device_picker_dlg, null);

		TextView demoLink = contentView.findViewById(R.id.demo_mode_link);
		demoLink.setOnClickListener(v -> onDemoClicked(v));

		RecyclerView deviceList = contentView.findViewById(R.id.device_list);
		deviceAdapter = new DeviceListAdapter(this);
		// Paired devices are listed only for SPP; LE shows only the available-devices header until
		// scan results arrive.
		deviceAdapter.setItems(buildDeviceList(connectionType == ConnectionType.SPP));
		deviceList.setAdapter(deviceAdapter);

		Button cancelButton = contentView.findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener((v) -> onCancelClicked(v));

		RadioGroup typeGroup = contentView.findViewById(R.id.connection_type);
		typeGroup.check(connectionType == ConnectionType.LE ? R.id.use_ble_radio_btn : R.id.use_spp_radio_btn);
		// On devices without LE support the LE radio button is disabled but still shows as checked
		// if LE was passed in.
		if (!BluetoothSupport.isLeSupported(getContext())) {
			RadioButton leRadio = contentView.findViewById(R.id.use_ble_radio_btn);
			leRadio.setEnabled(false);
		}
		typeGroup.setOnCheckedChangeListener((group, id) -> onConnectionTypeChanged(group, id));

		deviceList.setLayoutManager(new LinearLayoutManager(getContext()));
		RecyclerView.ItemAnimator animator = deviceList.getItemAnimator();
		if (animator instanceof androidx.recyclerview.widget.SimpleItemAnimator) {
			((androidx.recyclerview.widget.SimpleItemAnimator)animator).setSupportsChangeAnimations(false);
		}

		// Cancel is allowed only through the Cancel button, which calls cancel and so still
		// triggers onCancel.
		return new AlertDialog.Builder(getActivity())
				.setCancelable(false)
				.setOnCancelListener(this)
				.setOnDismissListener(this)
				.setView(contentView)
				.create();
	}

	@Override
	public void onDeviceSelected(BluetoothDevice device, ConnectionType connectionType) {
		// When there is a parent fragment, it must implement OnDeviceChosenListener or the cast
		// throws, and the dialog is not dismissed here. With an activity host, the dialog always
		// dismisses itself.
		Fragment host = getParentFragment();
		if (host != null) {
			((OnDeviceChosenListener)host).onDeviceChosen(getDialog(), device, connectionType);
		} else {
			FragmentActivity activity = getActivity();
			if (activity instanceof OnDeviceChosenListener) {
				((OnDeviceChosenListener)activity).onDeviceChosen(getDialog(), device, connectionType);
			}
			dismiss();
		}
	}

	@Override
	public void onScanStopped(BluetoothScanner sender) {
		// No-op
	}

	@Override
	public void onDeviceFound(BluetoothScanner sender, BluetoothDevice device, ConnectionType connectionType, int rssi) {
		// Scan results arrive here and the adapter refreshes an entry, which keeps it from being
		// pruned.
		deviceAdapter.updateDevice(device, connectionType, rssi);
	}

	/**
	 * Builds a {@link List} of device list items.
	 * @param includePaired
	 * 		A <code>boolean</code> value indicating whether paired devices should be included. If
	 * 		<code>true</code> the list starts with the paired devices; in both cases the available
	 * 		devices header is added last.
	 * @return
	 * 		A {@link List} of {@link DeviceListAdapter.DeviceListItem} objects containing divider objects.
	 */
	public final List buildDeviceList(boolean includePaired) {
		List list = new ArrayList();
		// Add the paired devices
		if (includePaired) {
			// Add the paired section
			list.add(new DeviceListAdapter.DeviceListItem(getString(R.string.bluetooth_paired_devices)));
			BluetoothAdapter adapter = BluetoothSupport.getAdapter(getContext());
			if (adapter != null) {
				Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
				for (BluetoothDevice device : pairedDevices) {
					String deviceName = device.getName();
					// Only bonded devices whose name starts with this prefix are listed. They get
					// the lowest RSSI, -127, because no signal strength has been measured yet.
					if (deviceName != null && deviceName.startsWith("V1c")) {
						BluetoothDeviceInfo info = new BluetoothDeviceInfo(device, ConnectionType.SPP, -127);
						list.add(new DeviceListAdapter.DeviceListItem(info));
					}
				}
			}
		}
		// Add the available section
		list.add(new DeviceListAdapter.DeviceListItem(getString(R.string.bluetooth_available_devices)));
		return list;
	}

	public final void onCancelClicked(View button) {
		getDialog().cancel();
	}

	public final void onDemoClicked(View text) {
		onDeviceSelected(null, ConnectionType.Demo);
	}

	/**
	 * Removes the non-header items of the device list that have not been seen for 10 seconds.
	 */
	public final void pruneFarDevices() {
		// A copy is edited so the adapter's own list is not changed while it is being read.
		List items = new ArrayList();
		items.addAll(deviceAdapter.getItems());

		// Iterating backwards keeps the remaining indexes valid after a removal.
		for (int i = items.size() - 1; i >= 0; --i) {
			DeviceListAdapter.DeviceListItem item = (DeviceListAdapter.DeviceListItem)items.get(i);
			if (!item.isHeader()) {
				long delta = item.getTimeSinceSeen();
				// Any item not seen for 10 seconds or more is removed; header items are always
				// kept.
				if (delta >= 10_000) {
					items.remove(i);
				}
			}
		}	// for

		deviceAdapter.setItems(items);
	}

	/**
	 * Changes the connection type in response to a user event.
	 * @param group
	 * 		A {@link RadioGroup} containing the values that were toggled.
	 * @param checkedId
	 * 		The value of R.id for the current value.
	 */
	public final void onConnectionTypeChanged(RadioGroup group, int checkedId) {

		ConnectionType newType = checkedId == R.id.use_ble_radio_btn ? ConnectionType.LE
								 									: ConnectionType.SPP;
		// Selecting the type that is already active does nothing, so the scan is not restarted.
		if (connectionType != newType) {
			connectionType = newType;
			scanner.stopScan();
			scanner.startScan(connectionType);
			deviceAdapter.setItems(buildDeviceList(connectionType == ConnectionType.SPP));
		}
	}

	@Override
	public void onCancel(@NonNull DialogInterface dialog) {
		super.onCancel(dialog);
		// The parent fragment gets the callback before the activity, and DialogCancelListener is
		// chosen over the platform listener.
		Fragment host = getParentFragment();
		if (host != null) {
			if (host instanceof DialogCancelListener) {
				((DialogCancelListener)host).onCancelled(this, dialog);
			} else if (host instanceof DialogInterface.OnCancelListener) {
				((DialogInterface.OnCancelListener)host).onCancel(dialog);
			}
		} else {
			FragmentActivity host2 = getActivity();
			if (host2 instanceof DialogCancelListener) {
				((DialogCancelListener)host2).onCancelled(this, dialog);
			} else if (host2 instanceof DialogInterface.OnCancelListener) {
				((DialogInterface.OnCancelListener)host2).onCancel(dialog);
			}
		}
	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialog) {
		super.onDismiss(dialog);
		Fragment host = getParentFragment();
		if (host != null) {
			if (host instanceof DialogDismissListener) {
				((DialogDismissListener)host).onDismissed(this, dialog);
			} else if (host instanceof DialogInterface.OnDismissListener) {
				((DialogInterface.OnDismissListener)host).onDismiss(dialog);
			}
		} else {
			FragmentActivity host2 = getActivity();
			if (host2 instanceof DialogDismissListener) {
				((DialogDismissListener)host2).onDismissed(this, dialog);
			} else if (host2 instanceof DialogInterface.OnDismissListener) {
				((DialogInterface.OnDismissListener)host2).onDismiss(dialog);
			}
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment is made non-cancelable, so Back and touches outside the dialog do nothing.
		setCancelable(false);

		refreshHandler = new Handler(Looper.getMainLooper());

		scanner = new BluetoothScanner(getActivity().getApplicationContext());
		// Turning off the scan timeout keeps the scan running until onStop.
		scanner.setScanMode(2);
		scanner.setScanTimeout(0L);
		scanner.setListener(this);

		Bundle args = getArguments();
		// Defaults to LE if the key is missing. An ordinal out of range throws.
		int connTypeOrdinal = args.getInt(CONN_TYPE_KEY, ConnectionType.LE.ordinal());
		connectionType = ConnectionType.values()[connTypeOrdinal];
	}

	//region Private constants
	/**
	 * The argument key under which the ordinal of the {@link ConnectionType} is stored.
	 */
	private static final String CONN_TYPE_KEY = "CONN_TYPE";
	//endregion

}
