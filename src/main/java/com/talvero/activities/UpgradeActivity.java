/*
 * Lists upgradable devices and their firmware files and runs the confirm, start and delete flows
 * through dialogs. The view model publishes LiveData events that onCreate routes to the dialog and
 * toast methods here, and every dialog button comes back through onButtonClicked, dispatched by
 * dialog tag, with the serial number or file name carried in the dialog's Bundle. Upgrades run in
 * a separate service started by intent. On first creation the activity binds to that service once,
 * only to restore a progress dialog for an upgrade already running, then unbinds. Results arrive
 * as intents and are shown by handleIntentAction, and pendingFileName holds a confirmed upgrade
 * while the notification permission is being asked for.
 */
package com.talvero.activities;

import com.talvero.R;
import app.dialogs.AlertDialogFragment;
import app.dialogs.DialogClickListener;
import app.dialogs.ProgressDialogFragment;
import app.dialogs.UpgradeProgressDialogFragment;

import app.upgrade.Device;
import app.upgrade.UpgradeUtils;

import app.io.RadarUtils;

import app.upgrade2.UpgradeViewModel;

import app.adapters.ClickableListAdapter;
import app.adapters.SwipeDeleteCallback;
import app.adapters.SwipeListener;

import app.binding.ListScreenBinding;

import app.progress.ProgressItem;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.talvero.services.V1cUpgradeService;

import app.base.BaseDialogFragment;

import app.bluetooth.BaseActivity;

import app.bluetooth.ConnectionState;

/**
 * Implements ServiceConnection for the one-shot bind, DialogClickListener for every dialog button,
 * and SwipeListener for swipe-to-remove on the device list.
 */
public class UpgradeActivity extends BaseActivity implements
        ServiceConnection, DialogClickListener, SwipeListener {

    /**
     * Obtained through ViewModelProvider in onCreate, so it outlives configuration changes; its
     * LiveData streams drive most of the UI below.
     */
    public UpgradeViewModel upgradeViewModel;
    /**
     * Besides showing rows, restoreItem and clearSwipe put a swiped row back when a removal is
     * refused or cancelled.
     */
    public ClickableListAdapter adapter;

    // transient values
    public String pendingFileName = "";
    /**
     * True from a successful bindService in onCreate until the first unbind; the cancel button and
     * onDestroy check it, so they skip unbinding once it has already happened.
     */
    private boolean serviceBound = false;

    /**
     * Asks without forcing, so an explanation dialog may appear instead of the system prompt.
     */
    private boolean askForNotificationPermission(int callbackFlag) {
        return requestNotificationPermission(callbackFlag, false);
    }

    /**
     * With now false, the system prompt is requested directly unless
     * shouldShowRequestPermissionRationale is true (the user denied it before), in which case a
     * rationale dialog is shown. Returns false when the system prompt was requested and true when
     * the rationale dialog was shown. Request code 10260 is the one onRequestPermissionsResult
     * matches.
     */
    private boolean requestNotificationPermission(int callbackFlag, boolean now) {
        String[] perms = new String[]{"android.permission.POST_NOTIFICATIONS"};
        if (now || !ActivityCompat.shouldShowRequestPermissionRationale(this, perms[0])) {
            ActivityCompat.requestPermissions(this, perms, 10260);
            return false;
        }
        else {
            new AlertDialogFragment.AlertDialogBuilder(this)
                    .setTitle(getResources().getString(R.string.upgrade_notification_rationale_title))
                    .setMessage(getResources().getString(R.string.upgrade_notification_rationale))
                    .setPositiveButtonRes(R.string.continue_button)
                    .setNegativeButtonRes(R.string.ok)
                    .show(getSupportFragmentManager(),
                            "com.talvero.activities.BG_SETTINGS_NOTIFY_PERM_RATIONALE_DIALOG_TAG");
            return true;
        }
    }

    /**
     * A null bundle does nothing. When both the error title and error details are present, the
     * error is shown first and the serial number and upgrade name are copied into the dialog
     * bundle, so the positive button in onButtonClicked can still open the info page. Without
     * those keys the info page opens at once.
     */
    public final void openUpgradeInfo(Bundle info) {
        if (info != null) {
            String targetSN = info.getString("com.talvero.upgrades.EXTRA_TARGET_SN");
            String upgradeName = info.getString("com.talvero.upgrades.EXTRA_UPGRADE_NAME");
            if (info.containsKey("com.talvero.viewmodels.EXTRA_ERROR_TITLE") &&
                    info.containsKey("com.talvero.viewmodels.EXTRA_ERROR_DETAILS")) {
                String title = info.getString("com.talvero.viewmodels.EXTRA_ERROR_TITLE");
                String message = info.getString("com.talvero.viewmodels.EXTRA_ERROR_DETAILS");
                Bundle bungle = new Bundle();
                bungle.putString("com.talvero.upgrades.EXTRA_TARGET_SN", targetSN);
                bungle.putString("com.talvero.upgrades.EXTRA_UPGRADE_NAME", upgradeName);
                new AlertDialogFragment.AlertDialogBuilder(this)
                        .setIconId(android.R.drawable.ic_dialog_alert)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButtonRes(R.string.upgrade_info_open)
                        .setNegativeButtonRes(R.string.cancel)
                        .setDialogBundle(bungle)
                        .show(getSupportFragmentManager(),
                                "com.talvero.ui.activities.UpgradeActivity.UPGRADE_INFO_DIALOG_TAG");
            }
            else {
                startActivity(new Intent(this,
                        UpgradeInfoActivity.class)
                        .putExtra("com.talvero.upgrades.EXTRA_UPGRADE_NAME", upgradeName)
                        .putExtra("com.talvero.upgrades.EXTRA_TARGET_SN", targetSN));
            }
        }
    }

    /**
     * Called after a swipe. The row is put back with restoreItem when it has no item, or when
     * UpgradeUtils.hasPreference reports the serial number, so a row that was not removed never
     * disappears. Otherwise a confirmation dialog carries the serial number; onButtonClicked
     * removes the device on the positive button and clears the swipe on any other button.
     */
    public void removeUpgradableDevice(int position, ClickableListAdapter.ClickableViewHolder holder) {
        ProgressItem item = holder.getItem();
        if (item == null) {
            adapter.restoreItem(position);
            return;
        }
        String targetSN = item.getSerialNumber();
        if (UpgradeUtils.hasPreference(this, targetSN)) {
            // inform user that we cannot remove the device
            new AlertDialogFragment.AlertDialogBuilder(this)
                    .setIconId(android.R.drawable.ic_dialog_alert)
                    .setTitleRes(R.string.upgrade_cannot_remove_title)
                    .setMessageFormat(R.string.upgrade_cannot_remove_message, targetSN)
                    .setPositiveButtonRes(R.string.ok)
                    .show(getSupportFragmentManager(),
                            "com.talvero.ui.activities.UpgradeActivity.GENERIC_DIALOG_TAG");
            adapter.restoreItem(position);
        }
        else {
            Bundle bungle = new Bundle();
            bungle.putString("com.talvero.upgrades.EXTRA_TARGET_SN", item.getSerialNumber());
            new AlertDialogFragment.AlertDialogBuilder(this)
                    .setIconId(android.R.drawable.ic_dialog_alert)
                    .setTitleRes(R.string.upgrade_remove_device_title)
                    .setMessageFormat(R.string.upgrade_remove_device_message, targetSN)
                    .setPositiveButtonRes(R.string.upgrade_remove)
                    .setNegativeButtonRes(R.string.cancel)
                    .setDialogBundle(bungle)
                    .show(getSupportFragmentManager(),
                            "com.talvero.ui.activities.UpgradeActivity.PROMPT_REMOVE_UPGRADABLE_DEVICE_DIALOG");
        }
    }

    /**
     * The file name's prefix is used as the device serial number and its last segment as the
     * upgrade name. If that serial has a preference, only an OK dialog explains that the file
     * cannot be deleted. Otherwise the full file name rides in the dialog bundle and reaches
     * cleanUpgrade when the user confirms.
     */
    public final void showDeleteUpgradeDialog(String fileName) {
        if (fileName != null) {
            String upgradeName = UpgradeUtils.getLastSegment(fileName);
            String targetSN = UpgradeUtils.getFilePrefix(fileName);
            if (UpgradeUtils.hasPreference(this, targetSN)) {
                new AlertDialogFragment.AlertDialogBuilder(this)
                        .setIconId(android.R.drawable.ic_dialog_alert)
                        .setTitleRes(R.string.upgrade_cannot_remove_title)
                        .setMessageFormat(R.string.upgrade_cannot_delete_message, upgradeName)
                        .setPositiveButtonRes(R.string.ok)
                        .show(getSupportFragmentManager(),
                                "com.talvero.ui.activities.UpgradeActivity.GENERIC_DIALOG_TAG");
            }
            else {
                Bundle bungle = new Bundle();
                bungle.putString("com.talvero.upgrades.EXTRA_UPGRADE_FILE_NAME", fileName);
                new AlertDialogFragment.AlertDialogBuilder(this)
                        .setIconId(android.R.drawable.ic_dialog_alert)
                        .setTitleRes(R.string.upgrade_delete_file_title)
                        .setMessageFormat(R.string.upgrade_delete_file_message,
                                upgradeName, targetSN)
                        .setPositiveButtonRes(R.string.upgrade_remove)
                        .setNegativeButtonRes(R.string.cancel)
                        .setDialogBundle(bungle)
                        .show(getSupportFragmentManager(),
                                "com.talvero.ui.activities.UpgradeActivity.UPGRADE_DELETE_DIALOG");
            }
        }
    }

    /**
     * Uses the completion dialog's tag, so any button here also cancels notification 10282 in
     * onButtonClicked.
     */
    public final void showUpgradeComplete(String message) {
        if (message != null) {
            new AlertDialogFragment.AlertDialogBuilder(this)
                    .setIconId(android.R.drawable.ic_dialog_alert)
                    .setTitleRes(R.string.upgrade_message_title)
                    .setMessage(message)
                    .setPositiveButtonRes(R.string.ok)
                    .show(getSupportFragmentManager(),
                            "com.talvero.ui.activities.UpgradeActivity.UPGRADE_COMPLETE_DIALOG_TAG");
        }
    }

    /**
     * Nothing happens without a file name. With EXTRA_SHOW_PROMPT absent or true, a confirmation
     * dialog shows the upgrade name and estimated minutes for the device found from the file
     * prefix; if no device info is found, no dialog is shown and no upgrade starts. With the flag
     * false the upgrade starts at once and skips the notification-permission check done on
     * confirm.
     */
    public final void showUpgradeConfirmation(Bundle request) {
        if (request != null) {
            String fileName = request.getString("com.talvero.upgrades.EXTRA_UPGRADE_FILE_NAME");
            if (fileName != null) {
                if (request.getBoolean("com.talvero.viewmodels.EXTRA_SHOW_PROMPT", true)) {
                    String upgradeName = UpgradeUtils.getLastSegment(fileName);
                    Device device = UpgradeUtils.findDeviceInfo(this,
                            UpgradeUtils.getFilePrefix(fileName));
                    if (device != null) {
                        // The estimate comes from the file and the device's version info and
                        // becomes the second format argument of the message.
                        int minutes = UpgradeUtils.computeDownloadMinutes(this,
                                fileName, device.versions);
                        Bundle bungle = new Bundle();
                        bungle.putString("com.talvero.upgrades.EXTRA_UPGRADE_FILE_NAME", fileName);
                        new AlertDialogFragment.AlertDialogBuilder(this)
                                .setIconId(R.drawable.upgrade_install_icon)
                                .setTitleRes(R.string.upgrade_confirm_title)
                                .setMessage(getString(R.string.upgrade_confirm_message,
                                        upgradeName, minutes))
                                .setPositiveButtonRes(R.string.upgrade_install)
                                .setNegativeButtonRes(R.string.cancel)
                                .setDialogBundle(bungle)
                                .show(getSupportFragmentManager(),
                                        "com.talvero.ui.activities.UpgradeActivity.UPGRADE_CONFIRMATION_DIALOG");
                    }
                }
                else {
                    startUpgrade(fileName);
                }
            }
        }
    }

    /**
     * The toast only warns; the upgrade still starts with notifications disabled. The progress
     * dialog is shown before the service starts and is removed by handleIntentAction when a
     * completion or failure intent arrives.
     */
    public final void startUpgrade(String fileName) {
        if (RadarUtils.areNotificationsDisabled(this)) {
            Toast.makeText(this, R.string.upgrade_notifications_disabled,
                    Toast.LENGTH_SHORT).show();
        }
        UpgradeProgressDialogFragment.newInstance(
                getString(R.string.upgrade_progress_dialog_title),
                getString(R.string.upgrade_progress_dialog_message,
                        UpgradeUtils.getLastSegment(fileName)))
                .show(getSupportFragmentManager(),
                        "com.talvero.ui.activities.UpgradeActivity.UPGRADE_PROGRESS_DIALOG_TAG");
        // The service receives only a start action and the file name; the activity does not bind
        // to it for the upgrade.
        startService(new Intent(this, V1cUpgradeService.class)
                .setAction("com.talvero.services.STARTING_UPGRADE_SERVICE")
                .putExtra("com.talvero.upgrades.EXTRA_UPGRADE_FILE_NAME", fileName));
    }

    /**
     * Starts the file stored when the permission prompt was raised, then resets it to "" so the
     * name is not kept for a later result.
     */
    public final void startPendingUpgrade() {
        startUpgrade(pendingFileName);
        pendingFileName = "";
    }

    /**
     * True only when notifications are disabled and the stored ask flag is still true, its
     * default. onRequestPermissionsResult sets the flag to false after any answer. So the first
     * confirmed upgrade with notifications off triggers the prompt, and later ones start directly
     * with just the warning toast.
     */
    public final boolean shouldAskForNotificationPermission() {
        if (RadarUtils.areNotificationsDisabled(this)) {
            SharedPreferences prefs = getSharedPreferences("ValentinePreferences",
                    Context.MODE_PRIVATE);
            return prefs.getBoolean("ASK_FOR_UPGRADE_NOTIFICATION_PERMISSION", true);
        }
        return false;
    }

    /* Overrides of BaseActivity */

    @Override
    public void onConnectionStateChanged(ConnectionState connectionState, boolean classicMode) {
        // Outside demo mode, connection changes are dropped here, so the base class handles them
        // only in demo mode.
        if (controller.demoMode) {
            super.onConnectionStateChanged(connectionState, classicMode);
        }
    }

    /**
     * Single entry point for all dialog buttons: the tag given when a dialog was shown picks the
     * action, dialogs needing data read it back from the Bundle set with setDialogBundle, and
     * super is called after every case.
     */
    @Override
    public void onButtonClicked(BaseDialogFragment dialog, DialogInterface dialogInterface,
                                int which) {
        final Bundle bungle;
        final String targetSN, fileName;
        String tag = dialog.getDialogTag();
        if (tag != null) {
            switch (tag) {
                case "com.talvero.ui.activities.UpgradeActivity.PROMPT_REMOVE_UPGRADABLE_DEVICE_DIALOG":
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        AlertDialogFragment dlg = (AlertDialogFragment) dialog;
                        bungle = dlg.getDialogBundle();
                        targetSN = bungle.getString("com.talvero.upgrades.EXTRA_TARGET_SN");
                        upgradeViewModel.removeUpgrade(this, targetSN);
                    }
                    else {
                        // Any non-positive button, such as cancel, clears the pending swipe so the
                        // row returns.
                        adapter.clearSwipe();
                    }
                    break;
                case "com.talvero.ui.activities.UpgradeActivity.UPGRADE_DELETE_DIALOG":
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        AlertDialogFragment dlg = (AlertDialogFragment) dialog;
                        bungle = dlg.getDialogBundle();
                        fileName = bungle.getString("com.talvero.upgrades.EXTRA_UPGRADE_FILE_NAME");
                        upgradeViewModel.cleanUpgrade(this, fileName);
                    }
                    break;

                case "com.talvero.ui.activities.UpgradeActivity.UPGRADE_CONFIRMATION_DIALOG":
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        AlertDialogFragment dlg = (AlertDialogFragment) dialog;
                        fileName = dlg.getDialogBundle()
                                .getString("com.talvero.upgrades.EXTRA_UPGRADE_FILE_NAME");
                        // The permission check happens here, not in startUpgrade. The file name is
                        // parked in pendingFileName until onRequestPermissionsResult calls
                        // startPendingUpgrade.
                        if (shouldAskForNotificationPermission()) {
                            pendingFileName = fileName;
                            askForNotificationPermission(10260);
                        }
                        else {
                            startUpgrade(fileName);
                        }
                    }
                    break;

                case "com.talvero.ui.activities.UpgradeActivity.LOADING_DIALOG_TAG":
                    // The loading dialog's only button is cancel; it stops waiting for the service
                    // by unbinding, and clearing the flag keeps onDestroy from unbinding again.
                    if (serviceBound) {
                        serviceBound = false;
                        unbindService(this);
                    }
                    break;

                case "com.talvero.ui.activities.UpgradeActivity.UPGRADE_COMPLETE_DIALOG_TAG":
                    // Both the completion and failure dialogs use this tag, so any button on
                    // either cancels notification 10282.
                    NotificationManagerCompat.from(this).cancel(10282);
                    break;

                case "com.talvero.ui.activities.UpgradeActivity.UPGRADE_INFO_DIALOG_TAG":
                    // Opens the info page with the serial number and name that openUpgradeInfo
                    // stored, after the user has seen the error.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        AlertDialogFragment dlg = (AlertDialogFragment) dialog;
                        bungle = dlg.getDialogBundle();
                        targetSN = bungle.getString("com.talvero.upgrades.EXTRA_TARGET_SN");
                        String upgradeName = bungle.getString("com.talvero.upgrades.EXTRA_UPGRADE_NAME");
                        startActivity(new Intent(this, UpgradeInfoActivity.class)
                                .putExtra("com.talvero.upgrades.EXTRA_UPGRADE_NAME", upgradeName)
                                .putExtra("com.talvero.upgrades.EXTRA_TARGET_SN", targetSN));
                    }
                    break;
            }
        }
        super.onButtonClicked(dialog, dialogInterface, which);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListScreenBinding binding = DataBindingUtil.setContentView(this,
                R.layout.activity_upgrade);
        // The view model must exist before handleIntentAction runs at the end of this method,
        // because that method calls into it.
        upgradeViewModel = new ViewModelProvider(this)
                .get(UpgradeViewModel.class);
        binding.setViewModel(upgradeViewModel);

        setupToolbar(binding.toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
        adapter = new ClickableListAdapter();
        // Clicks and long clicks go to the view model, which answers through the LiveData streams
        // observed below.
        adapter.setClickListener((view, item, position) -> upgradeViewModel.onItemClick(view, (ProgressItem) item, position));
        adapter.setLongClickListener((view, item, position) -> upgradeViewModel.showUpgradeDetails(view, (ProgressItem) item, position));
        adapter.setSwipeListener(upgradeViewModel);
        binding.setListHandler(adapter);

        // Only left swipes on the recycler view are turned into removal requests.
        SwipeDeleteCallback swipe = new SwipeDeleteCallback(this,
                ItemTouchHelper.LEFT, this, adapter);
        new ItemTouchHelper(swipe).attachToRecyclerView(binding.recyclerView);

        // Each stream maps to one handler: the device list goes to the adapter, intents to
        // handleNewIntent, bundles to toasts and to the info and confirmation dialogs, file names
        // to the delete dialog, and strings to the message dialog, all tied to this activity's
        // lifecycle.
        upgradeViewModel.getDevices().observe(this, adapter::setItems);
        upgradeViewModel.getIntentEvents().observe(this, this::handleNewIntent);
        upgradeViewModel.getToastMessages().observe(this, this::showErrorToast);
        upgradeViewModel.getDialogEvents().observe(this, this::openUpgradeInfo);
        upgradeViewModel.getSerialSelections().observe(this, this::showDeleteUpgradeDialog);
        upgradeViewModel.getUpgradeRequests().observe(this, this::showUpgradeConfirmation);
        upgradeViewModel.getErrorMessages().observe(this, this::showUpgradeComplete);

        // Runs only on first creation. After a configuration change the fragment manager restores
        // the dialogs and the launching intent has already been handled, so repeating the bind or
        // the action would duplicate them.
        if (savedInstanceState == null) {
            if (!controller.demoMode) {
                // bind to the upgrade service to check for a running upgrade...
                if (bindService(new Intent(this, V1cUpgradeService.class),
                        this, 0)) {
                    serviceBound = true;
                    new ProgressDialogFragment.Builder(this)
                            .setTitleRes(R.string.upgrade_loading_title)
                            .setMessageRes(R.string.upgrade_loading_message)
                            .setNegativeButtonRes(R.string.cancel)
                            .setIndeterminate(true)
                            .setCancelable(false)
                            .show(getSupportFragmentManager(),
                                    "com.talvero.ui.activities.UpgradeActivity.LOADING_DIALOG_TAG");
                }
            }
            // Acts on the launching intent, for example resuming an incomplete upgrade or showing
            // a result.
            handleIntentAction(getIntent());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.upgrade_menu, menu);
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to a running instance take the same path as the launching intent.
        handleIntentAction(intent);
    }

    @Override
    public void onDestroy() {
        // Unbinds if the one-shot check never finished, so the connection does not outlive the
        // activity.
        if (serviceBound) {
            serviceBound = false;
            unbindService(this);
        }
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.upgrade_settings_item) {
            // The settings item opens the settings screen; every item still reaches super.
            startActivity(new Intent(this, UpgradeSettingsActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Whatever the answer, the ask flag is cleared so the prompt is not repeated, and the
            // pending upgrade starts anyway; a grant only adds a toast. A result array without
            // exactly one entry counts as not granted.
            case 10260: {
                // disable asking
                SharedPreferences prefs = getSharedPreferences("ValentinePreferences",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("ASK_FOR_UPGRADE_NOTIFICATION_PERMISSION", false);
                editor.apply();
                if (grantResults.length == 1 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.upgrade_notification_granted,
                            Toast.LENGTH_SHORT).show();
                }
                startPendingUpgrade();
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /* Overrides of Service onConnection methods */

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The one-shot check ends here. The loading dialog is dismissed, and if an upgrade is
        // running and no progress dialog is showing, one is rebuilt from the binder's current
        // overall and device progress. The activity then unbinds unconditionally.
        dismissDialog("com.talvero.ui.activities.UpgradeActivity.LOADING_DIALOG_TAG");
        if (iBinder != null) {
            V1cUpgradeService.ServiceBinder binder = (V1cUpgradeService.ServiceBinder)iBinder;
            if (binder.isRunning() && !hasDialog(
                    "com.talvero.ui.activities.UpgradeActivity.UPGRADE_PROGRESS_DIALOG_TAG")) {
                UpgradeProgressDialogFragment.newProgressInstance(
                        getString(R.string.upgrade_progress_dialog_title),
                        getString(R.string.upgrade_progress_dialog_message,
                                binder.getUpgradeName()),
                        binder.getOverallProgressText(),
                        binder.getOverallProgress(),
                        binder.getDeviceProgressText(),
                        binder.getDeviceProgress())
                        .show(getSupportFragmentManager(),
                                "com.talvero.ui.activities.UpgradeActivity.UPGRADE_PROGRESS_DIALOG_TAG");
            }
        }
        serviceBound = false;
        unbindService(this);
    }

    /**
     * The connection is released as soon as it is made, so there is nothing to clean up here.
     */
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // nothing...
    }

    /* Overrides of SwipeListener */

    @Override
    public void onItemSwiped(int position, RecyclerView.ViewHolder holder) {
        // Passes swipes straight to the removal checks, which may restore the row.
        removeUpgradableDevice(position, (ClickableListAdapter.ClickableViewHolder) holder);
    }

    /* Event handlers */

    public final void handleIntentAction(Intent intent) {
        // Unknown or null actions do nothing. An incomplete-upgrade action with a serial number
        // asks the view model to upgrade that device. Completion and failure both remove the
        // progress dialog and show a result dialog under the completion tag; a completion without
        // a file name only removes the progress dialog.
        String action = intent.getAction();
        if ("com.talvero.ui.activities.UpgradeActivity.ACTION_HANDLE_INCOMPLETE_UPGRADE".equals(action)) {
            String targetSN = intent.getStringExtra("com.talvero.upgrades.EXTRA_TARGET_SN");
            if (targetSN != null) {
                upgradeViewModel.upgradeDevice(targetSN);
            }
        }
        else if ("com.talvero.services.UPGRADE_ACTION_UPDATE".equals(action)) {
            removeDialog("com.talvero.ui.activities.UpgradeActivity.UPGRADE_PROGRESS_DIALOG_TAG", true);
            String fileName = intent.getStringExtra("com.talvero.upgrades.EXTRA_UPGRADE_FILE_NAME");
            if (fileName != null) {
                new AlertDialogFragment.AlertDialogBuilder(this)
                        .setIconId(R.drawable.upgrade_complete_icon)
                        .setTitleRes(R.string.upgrade_complete_title)
                        .setMessageFormat(R.string.upgrade_complete_message,
                                UpgradeUtils.getLastSegment(fileName))
                        .setPositiveButtonRes(R.string.ok)
                        .show(getSupportFragmentManager(),
                                "com.talvero.ui.activities.UpgradeActivity.UPGRADE_COMPLETE_DIALOG_TAG");
            }
        }
        else if ("com.talvero.services.ACTION_UPGRADE_FAILED".equals(action)) {
            removeDialog("com.talvero.ui.activities.UpgradeActivity.UPGRADE_PROGRESS_DIALOG_TAG", true);
            String reason = intent.getStringExtra("com.talvero.services.EXTRA_FAILURE_MSG");
            // The failure text is shown as sent in the extra, which may be null.
            new AlertDialogFragment.AlertDialogBuilder(this)
                    .setIconId(R.drawable.upgrade_failed_icon)
                    .setTitleRes(R.string.upgrade_failed_title)
                    .setMessage(reason)
                    .setPositiveButtonRes(R.string.ok)
                    .show(getSupportFragmentManager(),
                            "com.talvero.ui.activities.UpgradeActivity.UPGRADE_COMPLETE_DIALOG_TAG");
        }
    }


    /**
     * Handles intents from the view model the same way as delivered ones. After a failure it also
     * resets the controller flags, but only when no listener uses the UI and no device is
     * connected.
     */
    public final void handleNewIntent(Intent newIntent) {
        if (newIntent != null) {
            handleIntentAction(newIntent);
            // Did the service fail and we need to reset state?
            if ("com.talvero.services.ACTION_UPGRADE_FAILED".equals(newIntent.getAction())) {
                if (!controller.anyListenerUsesUi() && !controller.isConnectedToDevice()) {
                    controller.resetFlags();
                }
            }
        }
    }

    /**
     * The bundle carries the text and an optional duration, with LENGTH_SHORT when no duration is
     * given; a bundle without text shows no toast.
     */
    public final void showErrorToast(Bundle message) {
        if (message != null) {
            String what = message.getString("com.talvero.viewmodels.EXTRA_ERROR_MSG");
            int duration = message.getInt("com.talvero.viewmodels.EXTRA_TOAST_DURATION",
                    Toast.LENGTH_SHORT);
            if (what != null) {
                Toast.makeText(this, what, duration).show();
            }
        }
    }

}
