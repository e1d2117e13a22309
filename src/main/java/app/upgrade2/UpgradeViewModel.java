/*
 * Backs a screen that lists upgradable devices. It builds a LiveData list of ProgressItem rows
 * from stored device info, cached upgrade statuses and downloaded upgrade files, and turns clicks
 * into downloads, upgrade starts or install requests. Results come back through the UpgradeManager
 * listener callbacks and through local broadcasts, and each of these either updates one row or
 * rebuilds the list with refreshDevices. One-shot UI events (errors, toasts, dialogs, intents,
 * selections, install requests) go out on separate MutableValue channels, which are exposed as
 * typed LiveData. The upgradeInfos and upgradeNames maps come from DeviceManager and are read and
 * edited here by serial number.
 */
package app.upgrade2;

import com.talvero.R;

import app.upgrade.Device;
import app.upgrade.EfrUpgradeAvailable;
import app.upgrade.ServiceError;
import app.upgrade.UpgradeAvailable;
import app.upgrade.UpgradeManager;
import app.upgrade.UpgradeNow;
import app.upgrade.UpgradeStatus;
import app.upgrade.UpgradeUtils;
import app.upgrade.VrError;

import app.io.AssetCache;
import app.io.MutableValue;
import app.io.RadarUtils;

import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;

import app.progress.ProgressItem;
import app.progress.ProgressItem.State;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.adapters.ViewItemLongClickListener;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.talvero.controllers.DeviceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Serves as the row long-click handler and as the UpgradeManager listener. The constructor
 * registers both the listener and the broadcast receiver, and onCleared releases both.
 */
public class UpgradeViewModel extends AndroidViewModel implements ViewItemLongClickListener, UpgradeManager.UpgradeListener {
    public DeviceManager controller;
    public UpgradeManager upgradeManager;
    /**
     * Keyed by serial number. Its values are cast to UpgradeStatus or UpgradeAvailable, depending
     * on the caller; handleUpgradeStatus stores an entry and a NOT_AVAILABLE result or a completed
     * upgrade removes it.
     */
    public final Map upgradeInfos;
    /**
     * Maps a serial number to a file name string. refreshDevices shows it as a hint,
     * showUpgradeDetails uses its last segment, and startDownload removes the entry.
     */
    public final Map upgradeNames;
    /**
     * Raw type that holds a List<ProgressItem>, which is why findDevice and refreshDevices cast
     * its value; the value stays null until the constructor's first refreshDevices call.
     */
    public MutableLiveData devices;
    /**
     * Each MutableValue channel carries one kind of event for the screen; the getters below expose
     * them as LiveData of the matching type.
     */
    public MutableValue intentEvents;
    public MutableValue errorMessages;
    public MutableValue toastMessages;
    public MutableValue dialogEvents;
    public MutableValue serialSelections;
    public MutableValue upgradeRequests;
    /**
     * Observable for data binding. It holds the no-network text while offline, and startDownload
     * and startUpgrade reset it to null once the network is back.
     */
    public final ObservableField<String> errorMessage;
    public final ObservableBoolean offline;
    /**
     * Provides the disk executor that file deletions run on and the main-thread executor that
     * brings refreshDevices back afterwards.
     */
    public AssetCache executors;
    public LocalBroadcastManager localBroadcastManager;
    /**
     * Handles the five actions registered in the constructor; any other action falls through every
     * branch and does nothing.
     */
    public BroadcastReceiver upgradeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An update and a failure are handled the same way: the list is rebuilt and the intent
            // is forwarded. Only an update may also reset one row first.
            if ("com.talvero.services.UPGRADE_ACTION_UPDATE".equals(action)
                    || "com.talvero.services.ACTION_UPGRADE_FAILED".equals(action)) {
                // The file prefix of the extra file name gives the serial number. That row is
                // reset to IDLE because refreshDevices only recomputes the text of IDLE rows;
                // without this step a finished row would keep its DOWNLOADING or INSTALLING text.
                if ("com.talvero.services.UPGRADE_ACTION_UPDATE".equals(action)) {
                    String file = intent.getStringExtra("com.talvero.upgrades.EXTRA_UPGRADE_FILE_NAME");
                    if (file != null) {
                        String serialNumber = UpgradeUtils.getFilePrefix(file);
                        ProgressItem item = findDevice(serialNumber);
                        if (item != null) {
                            item.setState(State.IDLE);
                        }
                    }
                }
                // The list is rebuilt before the intent is forwarded, so intentEvents observers
                // already see the refreshed rows.
                refreshDevices();
                intentEvents.setValue(intent);
            } else if ("com.talvero.controllers.ACTION_SERIAL_NUMBER_CONNECTED".equals(action)) {
                String serialNumber = intent.getStringExtra("com.talvero.upgrades.EXTRA_TARGET_SN");
                // A missing connected extra counts as false, so the matching row is marked
                // disconnected.
                boolean connected = intent.getBooleanExtra("com.talvero.upgrades.EXTRA_CONNECTED", false);
                if (serialNumber != null) {
                    ProgressItem item = findDevice(serialNumber);
                    if (item != null) {
                        item.setConnected(connected);
                    }
                }
            } else if ("com.talvero.controllers.ACTION_UPGRADE_AVAILABLE".equals(action)
                    || "com.talvero.controllers.ACTION_UPDATED_UPGRADABLE_DEVICES".equals(action)) {
                // These two actions only trigger a rebuild and forward nothing to observers.
                refreshDevices();
            }
        }
    };

    public UpgradeViewModel(Application application) {
        super(application);

        // DeviceManager is obtained from the application context. The executors, the upgrade
        // service and both shared maps all come from it, so it must be ready before this view
        // model is built.
        this.controller = DeviceManager.getInstance(application);
        executors = this.controller.getResourceSettings();
        this.upgradeManager = controller.getUpgradeService();
        // Listener callbacks go to this instance until onCleared sets the listener back to null.
        this.upgradeManager.setListener(this);
        this.upgradeInfos = controller.getUpgradeResults();
        this.upgradeNames = controller.getExtras();
        this.errorMessage = new ObservableField<>("");
        this.offline = new ObservableBoolean(false);

        // Sets the offline flag and message once, at creation. Later network changes are only seen
        // when startDownload or startUpgrade checks again.
        if (!UpgradeUtils.isNetworkAvailable(getApplication().getApplicationContext())) {
            this.offline.set(true);
            this.errorMessage.set(getStringRes(R.string.error_no_network));
        }

        // devices must exist before refreshDevices runs, because refreshDevices reads its value.
        // On this first call that value is null, so every row is built new.
        this.devices = new MutableLiveData<>();
        refreshDevices();

        this.intentEvents = new MutableValue();
        this.errorMessages = new MutableValue();
        this.toastMessages = new MutableValue();
        this.dialogEvents = new MutableValue();
        this.serialSelections = new MutableValue();
        this.upgradeRequests = new MutableValue();

        // The receiver is registered last, after intentEvents exists, because onReceive writes to
        // intentEvents.
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplication());
        IntentFilter filter = new IntentFilter("com.talvero.services.UPGRADE_ACTION_UPDATE");
        filter.addAction("com.talvero.services.ACTION_UPGRADE_FAILED");
        filter.addAction("com.talvero.controllers.ACTION_SERIAL_NUMBER_CONNECTED");
        filter.addAction("com.talvero.controllers.ACTION_UPGRADE_AVAILABLE");
        filter.addAction("com.talvero.controllers.ACTION_UPDATED_UPGRADABLE_DEVICES");
        // This registration is undone in onCleared.
        localBroadcastManager.registerReceiver(upgradeReceiver, filter);
    }

    /**
     * Each getter returns its raw channel through an unchecked conversion to the LiveData type its
     * events are posted with.
     */
    public LiveData<Intent> getIntentEvents() {
        return intentEvents;
    }

    public LiveData<String> getErrorMessages() {
        return errorMessages;
    }

    public LiveData<Bundle> getToastMessages() {
        return toastMessages;
    }

    public LiveData<Bundle> getDialogEvents() {
        return dialogEvents;
    }

    public LiveData<String> getSerialSelections() {
        return serialSelections;
    }

    public LiveData<Bundle> getUpgradeRequests() {
        return upgradeRequests;
    }

    public LiveData<List<ProgressItem>> getDevices() {
        return devices;
    }

    /**
     * Linear scan that returns the first row whose serial equals deviceSN. It returns null when
     * the list is not yet set, when no row matches or when deviceSN is null; each row is assumed
     * to have a non-null serial.
     */
    public ProgressItem findDevice(String deviceSN) {
        List<ProgressItem> items = (List<ProgressItem>) devices.getValue();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                ProgressItem item = items.get(i);
                if (item.getSerialNumber().equals(deviceSN)) {
                    return item;
                }
            }
        }
        return null;
    }

    public String getStringRes(int id) {
        return getApplication().getString(id);
    }

    /**
     * formatArgs fill the placeholders of the string resource in order.
     */
    public String formatString(int resId, Object... formatArgs) {
        return getApplication().getString(resId, formatArgs);
    }

    /**
     * Packs the message and duration into a Bundle, because the toast channel carries Bundles;
     * callers here pass Toast.LENGTH_LONG.
     */
    public final void postToast(String message, int duration) {
        Bundle args = new Bundle();
        args.putString("com.talvero.viewmodels.EXTRA_ERROR_MSG", message);
        args.putInt("com.talvero.viewmodels.EXTRA_TOAST_DURATION", duration);
        toastMessages.setValue(args);
    }

    /**
     * Removes the stored device info, the recovery marker and the preference for the serial, and
     * drops its cached status. Deleting the files by prefix then runs on the disk executor, and
     * the list refresh follows on the main thread.
     */
    public void removeUpgrade(Context context, String serialNumber) {
        UpgradeUtils.removeDeviceInfo(context, serialNumber);
        UpgradeUtils.removeRecoveryUpgrade(context, serialNumber);
        UpgradeUtils.removePreference(context, serialNumber);
        upgradeInfos.remove(serialNumber);
        executors.getDiskIO().execute(() -> clearUpgradeFile(context, serialNumber));
    }

    /**
     * The preference is removed under the file prefix taken from the given string, not under the
     * string itself. A single file is then deleted on the disk executor.
     */
    public void cleanUpgrade(Context context, String serialNumber) {
        String filePrefix = UpgradeUtils.getFilePrefix(serialNumber);
        UpgradeUtils.removePreference(context, filePrefix);
        executors.getDiskIO().execute(() -> clearUpgradeFiles(context, serialNumber));
    }

    /**
     * Runs on the disk executor. It hands refreshDevices back to the main thread because
     * refreshDevices sets the LiveData value.
     */
    public final void clearUpgradeFile(Context context, String serialNumber) {
        UpgradeUtils.deleteUpgradeFilesByPrefix(context, serialNumber);
        executors.getMainThread().execute(this::refreshDevices);
    }

    /**
     * Same hop back to the main thread as clearUpgradeFile, after a single file is deleted.
     */
    public final void clearUpgradeFiles(Context context, String serialNumber) {
        UpgradeUtils.deleteUpgradeFile(context, serialNumber);
        executors.getMainThread().execute(this::refreshDevices);
    }

    /**
     * Rebuilds the list in three passes: drop rows with no stored device, add rows for new
     * devices, then recompute each row. Existing ProgressItem objects are reused, so their state
     * and progress carry over between refreshes.
     */
    public void refreshDevices() {
        ProgressItem item;
        List<ProgressItem> adapterList = (List<ProgressItem>) devices.getValue();
        List<ProgressItem> newList = new ArrayList<>();
        List<Device> deviceInfoList = UpgradeUtils.loadDeviceInfoList(getApplication());
        // With no stored device info the screen gets an empty list; it is never left with a null
        // value.
        if (deviceInfoList == null) {
            devices.setValue(newList);
            return;
        }
        if (adapterList != null) {
            // first remove any devices that no longer exist
            newList.addAll(adapterList);
            // Iterates backwards so that removing index i does not shift rows not yet checked. For
            // example, with [A, B, C] where B is gone, removing index 1 leaves A at index 0 for
            // the next step.
            for (int i = newList.size() - 1; i >= 0; --i) {
                item = newList.get(i);
                boolean found = false;
                for (Device device: deviceInfoList) {
                    if (device.serialNumber.equals(item.getSerialNumber())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    newList.remove(i);
                }
            }
        }
        // add any missing devices
        for (Device device: deviceInfoList) {
            boolean foundDevice = false;
            final String serialNumber = device.serialNumber;
            for (ProgressItem deviceItem: newList) {
                if (deviceItem.getSerialNumber().equals(serialNumber)) {
                    foundDevice = true;
                    break;
                }
            }
            if (!foundDevice) {
                item = new ProgressItem();
                item.setSerialNumber(serialNumber);
                newList.add(item);
            }
        }
        // update the state of each device
        for (ProgressItem progressItem: newList) {
            String serialNumber = progressItem.getSerialNumber();
            // Only the row whose serial equals the controller's current serial is marked
            // connected. This must happen before isUpgradeBlocked, which reads isConnected.
            progressItem.setConnected(serialNumber.equals(controller.getSerialNumber()));
            progressItem.setUpgradeBlocked(isUpgradeBlocked(getApplication(), progressItem));
            Device device = UpgradeUtils.findDeviceInfo(getApplication(), serialNumber);
            // Rows without device info, or not IDLE, keep their current text. The branches below
            // run in priority order, so a device that has both a downloaded file and an available
            // status shows the upgrade-ready note.
            if (device != null && progressItem.getState() == State.IDLE) {
                if (upgradeManager.isInProgress(serialNumber)) {
                    progressItem.setState(State.DOWNLOADING);
                    UpgradeStatus status = (UpgradeStatus) upgradeInfos.get(serialNumber);
                    if (status != null) {
                        String message = formatString(R.string.upgrade_progress_message, status.getUnitName());
                        progressItem.setProgressText(message);
                    } else {
                        // Without a cached status the progress text is formatted with an empty
                        // unit name.
                        progressItem.setProgressText(formatString(R.string.upgrade_progress_message, ""));
                    }
                    progressItem.setProgress(upgradeManager.getProgress(serialNumber));
                } else if (device.isVersionBelow4_1()) {
                    progressItem.setInfo(getStringRes(R.string.msg_upgrades_not_supported));
                } else if (UpgradeUtils.isInvalidSerial(device.serialNumber)) {
                    progressItem.setWarning(getStringRes(R.string.error_serial_warning));
                } else if (device.usingV1Connection) {
                    showUnavailableMessage(progressItem);
                } else {
                    String fileName = UpgradeUtils.findUpgradeFileName(getApplication(), serialNumber);
                    if (fileName != null) {
                        String upgradeDetails = UpgradeUtils.formatUpgradeFileName(fileName);
                        progressItem.setUpgradeNote(formatString(R.string.msg_upgrade_ready, upgradeDetails));
                        // When controller.dispatchCommand returns true for the serial, the row
                        // moves to INSTALLING. From then on later refreshes leave it alone until
                        // something resets it to IDLE.
                        if (controller.dispatchCommand(progressItem.getSerialNumber())) {
                            progressItem.setState(State.INSTALLING);
                        }
                    } else if (isInstallable(serialNumber)) {
                        UpgradeStatus status = (UpgradeStatus) upgradeInfos.get(serialNumber);
                        if (status != null) {
                            if (status.isUpgradeRequired()) {
                                progressItem.setSubtitle(formatString(R.string.upgrade_required, UpgradeUtils.formatUpgradeName(status)));
                            } else {
                                progressItem.setSubtitle(formatString(R.string.upgrade_available, UpgradeUtils.formatUpgradeName(status)));
                            }
                        }
                    } else if (upgradeNames.containsKey(serialNumber)) {
                        String title = (String) upgradeNames.get(serialNumber);
                        progressItem.setHint(formatString(R.string.msg_download_complete, UpgradeUtils.formatUpgradeFileName(title)));
                    } else {
                        progressItem.setError(getStringRes(R.string.error_no_upgrade_available));
                    }
                }
            }
        }
        // Setting a new list object tells observers that something changed, even though most of
        // its items are the same objects as before.
        devices.setValue(newList);
    }

    /**
     * Returns false when no status is cached; otherwise it returns the status's own
     * isUpgradeAvailable flag.
     */
    public final boolean isInstallable(String serialNumber) {
        boolean installable = false;
        UpgradeStatus status = (UpgradeStatus) upgradeInfos.get(serialNumber);
        if (status != null) {
            installable = status.isUpgradeAvailable();
        }
        return installable;
    }

    public final boolean hasUpgradeFile(String serialNumber) {
        String fileName = UpgradeUtils.findUpgradeFileName(getApplication(), serialNumber);
        // A null or empty file name both count as no file.
        return !RadarUtils.isNullOrEmpty(fileName);
    }

    /**
     * Returns false for a null device or a null address; otherwise it returns whether the address
     * starts with the fixed prefix.
     */
    public final boolean isValentineDevice(BluetoothDevice device) {
        if (device == null || device.getAddress() == null) {
            return false;
        }
        return device.getAddress().startsWith("6C:9A:C9:00");
    }

    public final void showUnavailableMessage(ProgressItem item) {
        final String deviceName;
        // The device name in the message depends on the device the controller holds, not on the
        // row passed in.
        if (isValentineDevice(controller.getDevice())) {
            deviceName = getStringRes(R.string.valentine_one);
        } else {
            deviceName = getStringRes(R.string.passport_device);
        }
        item.setInfo(formatString(R.string.msg_upgrade_file_not_installed, deviceName));
    }

    /**
     * A stored recovery upgrade always blocks, and having no preference never blocks. With a
     * preference, the row is unblocked only when it is not connected and dispatchCommand returns
     * true. Because of short-circuiting, dispatchCommand is never called for a connected row.
     */
    public final boolean isUpgradeBlocked(Context context, ProgressItem item) {
        if (UpgradeUtils.hasRecoveryUpgrade(context, item.getSerialNumber())) {
            return true;
        }
        if (UpgradeUtils.hasPreference(context, item.getSerialNumber())) {
            if (!item.isConnected() && controller.dispatchCommand(item.getSerialNumber())) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean onItemLongClick(View view, Object item, int position) {
        // The cast assumes every adapter item is a ProgressItem.
        return onDeviceLongClick(view, (ProgressItem) item, position);
    }

    /**
     * Long pressing an idle item that has a downloaded upgrade file
     * posts the name of that file.
     *
     * @param view     unused
     * @param item     the adapter item
     * @param position unused
     * @return always true
     */
    public boolean onDeviceLongClick(View view, ProgressItem item, int position) {
        if (item.getState() == State.IDLE) {
            String serialNumber = item.getSerialNumber();
            // The file name is looked up a second time, and that name, not the serial, goes to
            // selectSerial, so serialSelections observers receive a file name.
            if (hasUpgradeFile(serialNumber)) {
                String fileName = UpgradeUtils.findUpgradeFileName(getApplication(), serialNumber);
                selectSerial(fileName);
            }
        }
        return true;
    }

    /**
     * Clicking the view either requests the install of an upgrade
     * that has already been downloaded, starts an upgrade that is
     * available, or downloads an upgrade.
     *
     * @param view     unused
     * @param item     the adapter item
     * @param position unused
     */
    public void onItemClick(View view, ProgressItem item, int position) {
        Device device = UpgradeUtils.findDeviceInfo(getApplication(), item.getSerialNumber());
        // Rows without stored info, and devices that are not a Valentine One, are ignored without
        // any message.
        if (device == null || !device.isValentineOne()) {
            return;
        }
        // These checks post an error whatever the row's state; only the actions further down
        // require IDLE.
        if (!device.isVersion4_1OrLater()) {
            String message = getStringRes(R.string.msg_upgrade_version_not_supported);
            postError(message);
            return;
        }
        if (device.usingV1Connection) {
            String message;
            // While the controller is searching, a search message is shown in place of the
            // connection message.
            if (controller.isSearching()) {
                message = getStringRes(R.string.msg_background_device_search_scan);
                postError(message);
            } else {
                final String deviceName;
                if (isValentineDevice(controller.getDevice())) {
                    deviceName = getStringRes(R.string.valentine_one);
                } else {
                    deviceName = getStringRes(R.string.passport_device);
                }
                // The same device name fills both format arguments.
                message = formatString(R.string.msg_upgrade_unavailable_connection, deviceName, deviceName);
                postError(message);
            }
            return;
        }
        if (UpgradeUtils.isInvalidSerial(device.serialNumber)) {
            postError(getStringRes(R.string.error_invalid_serial));
            return;
        }
        // Order of preference: install the downloaded file, start a known upgrade, or check for
        // one. Rows that are not IDLE do nothing.
        if (item.getState() == State.IDLE) {
            if (hasUpgradeFile(item.getSerialNumber())) {
                // A downloaded file can only be installed on the device the controller is
                // connected to.
                if (!item.getSerialNumber().equals(controller.getSerialNumber())) {
                    postError(getStringRes(R.string.error_cannot_install_sn));
                    return;
                }
                String file = UpgradeUtils.findUpgradeFileName(getApplication(), item.getSerialNumber());
                if (file != null) {
                    // true sets EXTRA_SHOW_PROMPT; upgradeDevice passes false for the same
                    // request.
                    requestUpgrade(file, true);
                }
            } else if (controller.hasUpgradeFor(item.getSerialNumber())) {
                // controller.hasUpgradeFor decides this branch, but nothing happens when
                // upgradeInfos has no entry for the serial.
                UpgradeAvailable upgrade = (UpgradeAvailable) upgradeInfos.get(item.getSerialNumber());
                if (upgrade != null) {
                    startUpgrade(item, upgrade);
                }
            } else {
                startDownload(item);
            }
        }
    }

    /**
     * Offline, it sets the no-network state and posts an error without touching the row. Online,
     * it clears that state, marks the row as downloading and asks the server. The answer arrives
     * in a callback that ends in handleUpgradeStatus.
     */
    public final void startDownload(ProgressItem item) {
        if (!UpgradeUtils.isNetworkAvailable(getApplication().getApplicationContext())) {
            errorMessage.set(getStringRes(R.string.error_no_network));
            offline.set(true);
            postError(getStringRes(R.string.msg_download_upgrades));
            return;
        }
        errorMessage.set(null);
        offline.set(false);
        item.setStatusMessage(getStringRes(R.string.msg_upgrade_downloading));
        // The name of the last installed file (the service records it) is dropped, so
        // refreshDevices stops showing the installed hint for this serial.
        upgradeNames.remove(item.getSerialNumber());
        if (item.getSerialNumber().equals(controller.getSerialNumber())) {
            // Marks upgrades as checked only when the row is the connected device.
            controller.markUpgradesChecked(item.getSerialNumber());
        }
        Device device = UpgradeUtils.findDeviceInfo(getApplication(), item.getSerialNumber());
        if (device != null) {
            // A pending upgrade for the serial is resumed before the new check is sent.
            UpgradeUtils.resumePendingUpgrade(getApplication(), upgradeManager, device.serialNumber, null);
            // Devices with non-standard versions use the EFR check and the EFR result handler; all
            // others use the standard check.
            if (device.hasNonStandardVersions()) {
                upgradeManager.checkEfrUpgradeAvailable(device, (result, error) -> {
                    handleDownloadResult(item, (EfrUpgradeAvailable) result, error);
                });
            } else {
                upgradeManager.checkUpgradeAvailable(device, (result, error) -> {
                    handleInstallResult(item, (UpgradeAvailable) result, error);
                });
            }
        }
    }

    /**
     * Passing an EfrUpgradeAvailable to handleUpgradeStatus compiles only because it is an
     * UpgradeAvailable. On error the row is restored with refreshDeviceStatus and the error code
     * is posted.
     */
    public final void handleDownloadResult(ProgressItem item, EfrUpgradeAvailable status, VrError error) {
        if (error != null) {
            refreshDeviceStatus(item);
            postError(formatString(R.string.upgrade_status, error.getErrorCode()));
            return;
        }
        handleUpgradeStatus(item, status);
    }

    /**
     * Same as handleDownloadResult, for the standard check.
     */
    public final void handleInstallResult(ProgressItem item, UpgradeAvailable status, VrError error) {
        if (error != null) {
            refreshDeviceStatus(item);
            postError(formatString(R.string.upgrade_status, error.getErrorCode()));
            return;
        }
        handleUpgradeStatus(item, status);
    }

    /**
     * Kicks off the upgrade process for the item.
     *
     * @param item    the adapter item
     * @param upgrade the available upgrade
     */
    public final void startUpgrade(ProgressItem item, UpgradeAvailable upgrade) {
        // Uses the same network gate and reset as startDownload, so a failed attempt leaves the
        // offline banner showing.
        if (!UpgradeUtils.isNetworkAvailable(getApplication().getApplicationContext())) {
            errorMessage.set(getStringRes(R.string.error_no_network));
            offline.set(true);
            postError(getStringRes(R.string.msg_download_upgrades));
            return;
        }
        errorMessage.set(null);
        offline.set(false);
        item.setActionMessage(formatString(R.string.msg_installing_upgrade, UpgradeUtils.formatUpgradeName(upgrade)));
        Device device = UpgradeUtils.findDeviceInfo(getApplication(), item.getSerialNumber());
        if (device != null) {
            UpgradeUtils.resumePendingUpgrade(getApplication(), upgradeManager, device.serialNumber, null);
            // The runtime type of the cached result picks the EFR or the standard start call.
            if (upgrade instanceof EfrUpgradeAvailable) {
                upgradeManager.startEfrUpgradeNow(device);
            } else {
                upgradeManager.startUpgradeNow(device);
            }
        }
    }

    /**
     * Requests the install of a downloaded upgrade file for the device,
     * or starts the available upgrade when no file is present.
     *
     * @param serialNumber the device serial number
     */
    public void upgradeDevice(String serialNumber) {
        // Nothing happens when the serial has no row. A downloaded file takes priority over a
        // cached upgrade, and it is requested with the prompt flag false.
        ProgressItem item = findDevice(serialNumber);
        if (item != null) {
            String file = UpgradeUtils.findUpgradeFileName(getApplication(), serialNumber);
            if (file != null) {
                if (!item.getSerialNumber().equals(controller.getSerialNumber())) {
                    postError(getStringRes(R.string.error_cannot_install_sn));
                    return;
                }
                requestUpgrade(file, false);
                return;
            }
            UpgradeAvailable upgrade = (UpgradeAvailable) upgradeInfos.get(item.getSerialNumber());
            if (upgrade != null) {
                startUpgrade(item, upgrade);
            }
        }
    }

    /**
     * UPGRADE_AVAILABLE caches the status, sets the subtitle and returns early, so
     * refreshDeviceStatus does not run for it. Every other case posts a message and then falls
     * through to refreshDeviceStatus.
     */
    public final void handleUpgradeStatus(ProgressItem item, UpgradeAvailable status) {
        switch (status.getStatus()) {
            case UPGRADE_AVAILABLE:
                upgradeInfos.put(item.getSerialNumber(), status);
                if (status.isUpgradeRequired()) {
                    item.setSubtitle(formatString(R.string.upgrade_required, UpgradeUtils.formatUpgradeName(status)));
                } else {
                    item.setSubtitle(formatString(R.string.upgrade_available, UpgradeUtils.formatUpgradeName(status)));
                }
                return;
            case UPGRADE_NOT_AVAILABLE:
                // The entry is removed before refreshDeviceStatus runs, which affects the status
                // lookup that refreshDeviceStatus performs.
                upgradeInfos.remove(item.getSerialNumber());
                final String unitName = status.getUnitName();
                // With a null or empty unit name, the toast names the serial number instead.
                if (RadarUtils.isNullOrEmpty(unitName)) {
                    postToast(formatString(R.string.msg_install_available_no_sn, item.getSerialNumber()), Toast.LENGTH_LONG);
                } else {
                    postToast(formatString(R.string.msg_install_available_no_download, unitName), Toast.LENGTH_LONG);
                }
                break;
            case INVALID_SERIAL_NUMBER:
                postError(formatString(R.string.invalid_target_sn, status.getStatus().getDescription()));
                break;
            case VRI_SERVER_ERROR:
            case WEB_SERVER_ERROR:
                postError(formatString(R.string.upgrade_status, status.getStatus().getDescription()));
                break;
            case UNSUPPORTED_API_VERSION:
                postError(getStringRes(R.string.error_app_needs_upgrading));
                break;
            case DOWN_FOR_MAINTENANCE:
                // For maintenance the server's own message is shown as is.
                postError(status.getErrorMessage());
                break;
            default:
                postError(formatString(R.string.upgrade_server_error, status.getStatus().getDescription()));
                break;
        }
        refreshDeviceStatus(item);
    }

    /**
     * Checks the status of the device upgrade (needed or not).
     *
     * @param item the adapter item
     */
    public final void refreshDeviceStatus(ProgressItem item) {
        // A null item is ignored. Otherwise, when controller.hasUpgradeFor is true, the cached
        // status is read to choose the required or available subtitle.
        if (item != null) {
            if (controller.hasUpgradeFor(item.getSerialNumber())) {
                UpgradeStatus status = (UpgradeStatus) upgradeInfos.get(item.getSerialNumber());
                if (status.isUpgradeRequired()) {
                    item.setSubtitle(formatString(R.string.upgrade_required, UpgradeUtils.formatUpgradeName(status)));
                } else {
                    item.setSubtitle(formatString(R.string.upgrade_available, UpgradeUtils.formatUpgradeName(status)));
                }
            } else {
                item.setError(getStringRes(R.string.error_no_upgrade_available));
            }
        }
    }

    @Override
    public void onUpgradeNeeded(String serialNumber, UpgradeNow response) {
        // With no matching row, a missing-model request error is posted. Otherwise the row is
        // restored first and the response status picks the message; a null message means nothing
        // is posted.
        ProgressItem item = findDevice(serialNumber);
        String message;
        if (item == null) {
            message = formatString(R.string.error_upgrade_request, ServiceError.MISSING_MODEL_FOR_SERVICE.description);
        } else {
            refreshDeviceStatus(item);
            switch (response.getStatus()) {
                // This case only shows a toast; the error message stays null.
                case UPGRADE_NOT_AVAILABLE:
                    upgradeInfos.remove(item.getSerialNumber());
                    postToast(formatString(R.string.msg_install_available_no_sn, item.getSerialNumber()), Toast.LENGTH_LONG);
                    message = null;
                    break;
                case INVALID_SERIAL_NUMBER:
                    message = formatString(R.string.invalid_upgrade_sn, response.getStatus().getDescription());
                    break;
                case VRI_SERVER_ERROR:
                case WEB_SERVER_ERROR:
                    message = formatString(R.string.upgrade_status, response.getStatus().getDescription());
                    break;
                case UNSUPPORTED_API_VERSION:
                    message = getStringRes(R.string.error_app_needs_upgrading);
                    break;
                case DOWN_FOR_MAINTENANCE:
                    message = response.getErrorMessage();
                    break;
                case INVALID_REQUEST:
                    message = formatString(R.string.error_upgrade_request, response.getStatus().getDescription());
                    break;
                default:
                    message = null;
                    break;
            }
        }
        if (message != null) {
            postError(message);
        }
    }

    @Override
    public void onProgress(String serialNumber, int progress) {
        // A progress of 0 marks the first update, so the text with the unit name is set only once;
        // later calls update only the number.
        ProgressItem item = findDevice(serialNumber);
        if (item != null) {
            if (progress == 0) {
                UpgradeStatus status = (UpgradeStatus) upgradeInfos.get(serialNumber);
                String message = formatString(R.string.upgrade_progress_message, status.getUnitName());
                item.setProgressText(message);
            }
            item.setProgress(progress);
        }
    }

    @Override
    public void onError(String serialNumber, VrError error) {
        // The error is posted even when no row matches the serial.
        ProgressItem item = findDevice(serialNumber);
        if (item != null) {
            refreshDeviceStatus(item);
        }
        postError(formatString(R.string.upgrade_status, error.getErrorCode()));
    }

    @Override
    public void onCompleted(String serialNumber) {
        ProgressItem item = findDevice(serialNumber);
        if (item != null) {
            // Unit name and version come from the cached status. Without one, they are parsed from
            // the downloaded file's name. Unit name U and version V give the text "U (V)".
            UpgradeStatus status = (UpgradeStatus) upgradeInfos.get(serialNumber);
            final String unitName;
            final String version;
            if (status != null) {
                unitName = status.getUnitName();
                version = status.getV1Value();
            } else {
                final String file = UpgradeUtils.findUpgradeFileName(getApplication(), serialNumber);
                unitName = UpgradeUtils.getLastSegment(file);
                version = UpgradeUtils.parseVersion(file);
            }
            // The cached status is dropped once the upgrade completes, so later refreshes no
            // longer show it as available.
            upgradeInfos.remove(serialNumber);
            item.setUpgradeNote(formatString(R.string.msg_upgrade_ready, String.format("%s (%s)", unitName, version)));
        }
    }

    @Override
    public void onCleared() {
        super.onCleared();
        // Detaching the listener and the receiver stops callbacks into a cleared view model.
        upgradeManager.setListener(null);
        localBroadcastManager.unregisterReceiver(upgradeReceiver);
    }

    public final void postError(String msg) {
        errorMessages.setValue(msg);
    }

    /**
     * Sends the file name and the prompt flag as one Bundle event, which the screen reads to start
     * the install.
     */
    public final void requestUpgrade(String file, boolean validated) {
        Bundle args = new Bundle();
        args.putString("com.talvero.upgrades.EXTRA_UPGRADE_FILE_NAME", file);
        args.putBoolean("com.talvero.viewmodels.EXTRA_SHOW_PROMPT", validated);
        upgradeRequests.setValue(args);
    }

    public final void selectSerial(String serialNumber) {
        serialSelections.setValue(serialNumber);
    }

    /**
     * Posts a dialog event that describes the upgrade
     * for the item, with error details where the upgrade
     * cannot be installed.
     *
     * @param view     unused
     * @param item     the adapter item
     * @param position unused
     */
    public void showUpgradeDetails(View view, ProgressItem item, int position) {
        // Does nothing for a serial without stored info. The version text comes, in order, from
        // the downloaded file's version, the cached status's unit name, the last segment of the
        // upgradeNames entry, or the literal "upgrade".
        final String versionText;
        Device device = UpgradeUtils.findDeviceInfo(getApplication(), item.getSerialNumber());
        if (device != null) {
            final String versionFile = UpgradeUtils.findUpgradeVersion(getApplication(), device.serialNumber);
            if (versionFile != null) {
                versionText = versionFile;
            } else {
                UpgradeStatus status = (UpgradeStatus) upgradeInfos.get(item.getSerialNumber());
                if (status != null) {
                    versionText = status.getUnitName();
                } else if (upgradeNames.containsKey(item.getSerialNumber())) {
                    String title = (String) upgradeNames.get(item.getSerialNumber());
                    versionText = UpgradeUtils.getLastSegment(title);
                } else {
                    versionText = "upgrade";
                }
            }
            Bundle args = new Bundle();
            args.putString("com.talvero.upgrades.EXTRA_TARGET_SN", device.serialNumber);
            args.putString("com.talvero.upgrades.EXTRA_UPGRADE_NAME", versionText);
            // When UpgradeUtils.shouldUpgrade(device) is true, an error is posted and no dialog
            // event is sent.
            if (UpgradeUtils.shouldUpgrade(device)) {
                String message = getStringRes(R.string.msg_no_upgrade_for_password);
                postError(message);
                return;
            } else if (isUpgradeBlocked(getApplication(), item)) {
                args.putString("com.talvero.viewmodels.EXTRA_ERROR_TITLE", getStringRes(R.string.error_invalid_upgrade_title));
                args.putString("com.talvero.viewmodels.EXTRA_ERROR_DETAILS", formatString(R.string.error_invalid_upgrade, versionText));
            } else if (device.usingV1Connection) {
                args.putString("com.talvero.viewmodels.EXTRA_ERROR_TITLE", getStringRes(R.string.bluetooth));
                args.putString("com.talvero.viewmodels.EXTRA_ERROR_DETAILS", getStringRes(R.string.msg_background_device_search_scan));
            }
            dialogEvents.setValue(args);
        }
    }
}
