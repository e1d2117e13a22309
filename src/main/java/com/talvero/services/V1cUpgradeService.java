/*
 * Runs an Android foreground service that installs firmware upgrades on a V1 over a DeviceManager
 * connection, one UpgradeDatum at a time. A start intent triggers a read of the V1's slot headers;
 * loadHeaders then drops every datum whose version is already in a slot, and advanceToNextDevice
 * walks deviceList by currentIndex. Each device moves through a chain of link callbacks: bus
 * control sends its headers, their acknowledgement sends the data, the end of the write sends the
 * version command, and that command's success disconnects so the scanner can wait for the V1 to
 * return and the headers can be read again to confirm the version. Connection-state callbacks
 * rescan within fixed limits, retryCounts allows three retries per VersionTag, and each stage
 * reports a per-device percentage through postProgress to a notification and a local broadcast. A
 * run ends in abortUpgrade or finishSuccessfully, and the running flag, set once per start, is
 * what the binder and DeviceManager.Listener methods report.
 */
package com.talvero.services;

import app.device.Link;

import app.base.BaseService;

import app.upgrade.UpgradeFile;
import app.upgrade.DeviceSnapshot;
import app.upgrade.Device;
import app.upgrade.UpgradeDatum;
import app.upgrade.UpgradeUtils;
import app.upgrade.VersionTag;

import app.io.ProgressTracker;
import app.io.DebugLog;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvero.R;
import com.talvero.activities.UpgradeActivity;
import com.talvero.controllers.DeviceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.upgrade3.DeviceConnection;

import esp.upgrade.ESPUpgradeListener;

import app.bluetooth.BluetoothConnectListener;
import app.bluetooth.BluetoothScanner;
import app.bluetooth.ConnectionState;
import app.bluetooth.ConnectionType;

import app.slots.CodeSlot;
import device.DeviceModel;

/**
 ** A service used for performing firmware upgrades through the V1c.
 **
 ** The upgrade file is filtered down to the devices whose versions are not
 ** already in the V1's external slot headers, and each of them is installed
 ** in turn. Progress updates are sent out to any listeners for updating the UI.
 **/
@SuppressLint("DefaultLocale")
public class V1cUpgradeService extends BaseService
    implements
        DeviceManager.Listener,
        ESPUpgradeListener,
        BluetoothConnectListener {

    private static final String TAG = "V1cUpgradeService";
    /**
     * Channel used by ensureNotificationChannel and by every notification builder in this service.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "valentine_upgrade_service_01";
    /**
     * onStartCommand begins an upgrade only for intents with this action.
     */
    private static final String INTENT_ACTION_SERVICE_START =
        "com.talvero.services.STARTING_UPGRADE_SERVICE";
    /**
     * Local broadcast actions, also set as the action of each notification's intent into
     * UpgradeActivity, so failure, progress and completion each get a distinct pending intent.
     */
    private static final String ACTION_UPGRADE_FAILED =
        "com.talvero.services.ACTION_UPGRADE_FAILED";
    private static final String ACTION_UPGRADE_PROGRESS =
        "com.talvero.services.ACTION_UPGRADE_PROGRESS";
    private static final String ACTION_UPGRADE_STATUS_UPDATE =
        "com.talvero.services.UPGRADE_ACTION_UPDATE";
    /**
     * Sent on each Connected state while targetSerial is set, carrying EXTRA_CONNECTED_TARGET_SN
     * and EXTRA_CONNECTED.
     */
    private static final String ACTION_SERIAL_NUMBER_CONNECTED =
        "com.talvero.controllers.ACTION_SERIAL_NUMBER_CONNECTED";
    private static final String EXTRA_UPGRADE_NAME =
        "com.talvero.services.EXTRA_UPGRADE_NAME";
    private static final String EXTRA_FAILURE_MSG =
        "com.talvero.services.EXTRA_FAILURE_MSG";
    private static final String EXTRA_TARGET_SN =
        "com.talvero.services.EXTRA_TARGET_SN";
    private static final String EXTRA_CONNECTED_TARGET_SN =
        "com.talvero.upgrades.EXTRA_TARGET_SN";
    private static final String EXTRA_CONNECTED =
        "com.talvero.upgrades.EXTRA_CONNECTED";
    private static final String EXTRA_UPGRADE_FILE_NAME =
        "com.talvero.upgrades.EXTRA_UPGRADE_FILE_NAME";
    /**
     * Key under which postProgress and buildProgressNotification attach the whole progress Bundle;
     * the EXTRA_ keys after it name the entries inside that Bundle.
     */
    private static final String EXTRA_PROGRESS_INFORMATION =
        "com.talvero.upgrades.PROGRESS_INFORMATION";
    private static final String EXTRA_OVERALL_STEP_TEXT =
        "com.talvero.services.EXTRA_UPGRADE_PROGRESS_OVERALL_STEP_TEXT";
    private static final String EXTRA_DEVICE_PROGRESS_TEXT =
        "com.talvero.services.EXTRA_UPGRADE_PROGRESS_DEVICE_PROGRESS_TEXT";
    private static final String EXTRA_OVERALL_STEP =
        "com.talvero.services.EXTRA_UPGRADE_PROGRESS_OVERALL_STEP";
    private static final String EXTRA_TOTAL_DEVICES =
        "com.talvero.services.EXTRA_UPGRADE_PROGRESS_TOTAL_DEVICES";
    private static final String EXTRA_OVERALL_PROGRESS =
        "com.talvero.services.EXTRA_UPGRADE_PROGRESS_OVERALL_PROGRESS";
    private static final String EXTRA_DEVICE_PROGRESS =
        "com.talvero.services.EXTRA_UPGRADE_PROGRESS_DEVICE_PROGRESS";

    /**
     * Shared by startForeground and every postProgress call, so each update replaces the
     * foreground notification instead of adding another.
     */
    private static final int PROGRESS_NOTIFICATION = 10281;
    /**
     * A separate ID, so the result notice does not replace the progress notification that
     * stopForeground(false) leaves in place.
     */
    private static final int RESULT_NOTIFICATION = 10282;

    /**
     * Handed out by onBind; it holds the service itself, so its getters see the live field values.
     */
    public final ServiceBinder binder = new ServiceBinder(this);
    public DeviceManager connection;
    public BluetoothScanner scanner;
    public UpgradeFile upgradeFile;

    /**
     * True from a ConnectionLost until the next Connected; it picks the abort message on scan
     * timeout and makes Connected skip the device check.
     */
    public boolean reconnecting = false;
    /**
     * Set only after the version command succeeds, so only the disconnect that follows starts the
     * long verification scan; it is cleared as soon as that disconnect consumes it.
     */
    public boolean rescanOnDisconnect = false;
    /**
     * Counts consecutive ConnectionFailed events, and the fourth one aborts. It is reset to 0 on
     * Connected and on each ConnectionLost.
     */
    public int failureCount = 0;
    /**
     * Counts every ConnectionLost for the service's lifetime; the fifth aborts, so at most four
     * reconnect scans happen.
     */
    public int lostCount = 0;

    /**
     * Taken from the upgrade file name's prefix in startUpgrade; onCommand compares against it,
     * and it is attached to the progress and connection broadcasts.
     */
    public String targetSerial;
    public String upgradeFileName;
    public String upgradeName;

    /**
     * Index of currentDevice in deviceList; it is -1 before the first advance, so postProgress can
     * be called with -1 when the list is empty.
     */
    public int currentIndex;
    public UpgradeDatum currentDevice = null;
    /**
     * Filled by loadHeaders with only the datums whose version no slot holds; its size is the step
     * total in every progress report.
     */
    public List<UpgradeDatum> deviceList = new ArrayList<>();
    public ProgressTracker progressTracker = new ProgressTracker();
    /**
     * Retries used per VersionTag; startUpgrade resets every tag to 0, and canRetry allows a retry
     * while the count is below 3.
     */
    public Map<VersionTag, Integer> retryCounts = new HashMap<>();

    public Handler handler;
    /**
     * Set once by startUpgrade's getAndSet and cleared only in onDestroy, so it stays true through
     * an abort or a finish until the service is destroyed.
     */
    public AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Percentage of devices already passed, derived from currentIndex; deviceProgress holds the
     * current device's own 0–100 stage value.
     */
    public int overallProgress;
    public int deviceProgress;

    public static class ServiceBinder extends Binder {

        public V1cUpgradeService service;

        public ServiceBinder(V1cUpgradeService service) { this.service = service; }

        /**
         * Reports the running flag, so it stays true after an abort until onDestroy clears it.
         */
        public boolean isRunning() { return service.wantsUi(); }
        public int getOverallProgress() { return service.overallProgress; }
        public int getDeviceProgress() { return service.deviceProgress; }
        public int getDeviceCount() { return service.deviceList.size(); }
        public String getUpgradeName() { return service.upgradeName; }

        public String getOverallProgressText() {
            // Numbers the label from the device count plus one, whereas postProgress numbers it
            // from the current index plus one.
            return service.getString(R.string.device_number, getDeviceCount() + 1);
        }

        public String getDeviceProgressText() {
            return service.getString(R.string.global_upgrade);
        }
    }

    /** Runs the current progress and posts progress updates for the UI */
    public final Runnable progressPoller = new Runnable() {
        // Maps elapsed seconds onto device progress 51–98 while the V1 is offline writing. For
        // example, 30 of 60 seconds gives 0.5 * 47 + 51 = 74.5, cast to 74; at 60 seconds it
        // reaches 98, and past that the min clamps it to 98.
        public void run() {
            // Polling ends without posting anything when no device is current.
            if (currentDevice != null) {
                long progress = progressTracker.getElapsedSeconds();
                int totalTime = currentDevice.getProgramTime();

                // This assumes that the write operation starts at about 50%
                // and ends at about 98% (the finished state starts the 100%)
                if (totalTime != 0) {
                    float progPercent = (float) progress / (float) totalTime;
                    int overall = Math.min(98, (int) (progPercent * 47 + 51));
                    postProgress(currentIndex, deviceList.size(), overall);
                }

                // Reschedules every 250 ms until elapsed time reaches the program time; with a
                // program time of 0 nothing is posted.
                if (progress < totalTime) {
                    handler.postDelayed(this, 250);
                }
            }
        }
    };

    /** How long we wait before determining we haven't connected the V1. */
    public final Runnable connectTimeout = new Runnable() {
        // Posted 180 seconds after a connect attempt. Every connection state change removes it, so
        // it fires only when no state arrives, and even then it aborts only if the link is still
        // not connected.
        public void run() {
            if (!connection.isConnectedToDevice()) {
                DebugLog.logDebug(TAG,
                    "Failed to establish a connection, cancelling upgrade!");

                abortUpgrade(upgradeFileName, getString(R.string.upgrade_abort_connection, upgradeName));
            }
        }
    };

    /*****************************************************************************
     ** Service Lifecycle section
     *****************************************************************************/

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Uses a main-looper handler, so the poller and the connect timeout run on the main
        // thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.connection = DeviceManager.getInstance(this);
        // Registers for DeviceManager.Listener and for the link's upgrade callbacks; onDestroy
        // undoes both registrations.
        this.connection.attachListener(this);
        this.connection.getConnection().setListener(this);
        this.scanner = new BluetoothScanner(this);
        this.scanner.setMode(2);
        // Scan results and timeouts come back to onDeviceFound and onScanTimeout.
        this.scanner.setCallback(this);

        // Build the Notification for the service
        ensureNotificationChannel(this);

        // Tapping the notification brings back an existing UpgradeActivity, closing any activities
        // above it.
        Intent intent = new Intent(this, UpgradeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        TaskStackBuilder stack = TaskStackBuilder.create(this);
        stack.addNextIntent(intent);
        PendingIntent pendingIntent = PendingIntent
            .getActivity(this, 400, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        builder.setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.upgrade_starting_notification))
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.ic_progress)
            .setOngoing(true)
            .setColor(Color.WHITE)
            .setCategory(NotificationCompat.CATEGORY_STATUS);

        // Enters the foreground right at creation, typed as a connected-device service, before any
        // start command arrives.
        startForeground(PROGRESS_NOTIFICATION, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start with this action still reaches startUpgrade, which ignores it while
        // running.
        if (INTENT_ACTION_SERVICE_START.equals(intent.getAction())) {
            startUpgrade(intent);
        }

        // Not sticky, so if the process is killed the system does not recreate the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DebugLog.logDebug(TAG, "Service is destroying!");
        // A null token removes every pending poller, timeout and other message on this handler.
        this.handler.removeCallbacksAndMessages(null);
        this.running.set(false);
        this.progressTracker.reset();

        DeviceConnection link = this.connection.getConnection();

        link.setListener(null);
        link.close();

        if (this.scanner != null) {
            this.scanner.stop();
        }

        this.connection.detachListener(this, false);
        this.connection.scheduleRetry(1250);
    }

    /*****************************************************************************
     ** Bluetooth Callback section
     *****************************************************************************/

    /** {@inheritDoc} when we find the V1, we attempt to establish a connection. */
    @Override
    public void onDeviceFound(BluetoothScanner scanner, BluetoothDevice device, ConnectionType type, int deviceRssi) {
        DebugLog.logDebug(TAG, "V1 found, attempting to connect!");

        // Stops scanning before connecting. The result arrives in onConnectionStateChanged, which
        // cancels the 180-second timeout posted below.
        scanner.stop();
        this.connection.connectTo(device, type);
        this.handler.postDelayed(connectTimeout, 180_000);
    }

    /**
     ** {@inheritDoc} if we don't find the V1 before the scan times out, the upgrade
     ** is aborted.
     **/
    @Override
    public void onScanTimeout(BluetoothScanner scanner) {
        DebugLog.logDebug(TAG, "Bluetooth scan timed out, we didn't find the V1.");

        // Stops the progress poller so it cannot post after the abort notification.
        handler.removeCallbacks(progressPoller);

        // We couldn't reconnect now abort!
        if (reconnecting) {
            // reconnecting is true only after a ConnectionLost. Scans started by a failed connect
            // or by the post-write disconnect get the generic failure message instead.
            abortUpgrade(upgradeFileName, getString(R.string.upgrade_abort_connection, upgradeName));
        } else {
            abortUpgrade(upgradeFileName, getString(R.string.upgrade_abort_failure, upgradeName));
        }
    }

    /**
     ** {@inheritDoc} if the connection state changes we check if it failed, or connected.
     **
     ** A failed connection is rescanned up to 3 times and a lost connection up to
     ** 4 times before canceling the upgrade. When a connection is established we
     ** read the V1's external slot headers to check the written device.
     **/
    @Override
    public void onConnectionStateChanged(ConnectionState state, boolean isV1cConnection) {
        // Every state, success or not, cancels the pending connect timeout.
        this.handler.removeCallbacks(connectTimeout);

        switch (state) {
        case Connected -> {
            // The broadcast for connection listeners is sent only once a target serial is known.
            if (this.targetSerial != null) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent(ACTION_SERIAL_NUMBER_CONNECTED)
                        .putExtra(EXTRA_CONNECTED_TARGET_SN, this.targetSerial)
                        .putExtra(EXTRA_CONNECTED, true)
                );
            }

            // A good connection resets the failure streak, and the poller stops because the V1 is
            // back online.
            failureCount = 0;
            this.handler.removeCallbacks(progressPoller);
            // A reconnect after a lost link skips verification: it re-registers the listener and
            // sets the model again, the same call advanceToNextDevice and retryInstall use to
            // begin a device.
            if (reconnecting) {
                reconnecting = false;
                DeviceConnection conn = connection.getConnection();
                conn.setListener(this);
                conn.setModel(DeviceModel.VALENTINE_ONE);
                return;
            }

            // Any other connection, such as the V1 returning after its write, shows stage 99 and
            // reads the headers to confirm the version.
            postProgress(currentIndex, deviceList.size(), 99);
            requestDeviceCheck();
        }

        case ConnectionLost -> {
            DebugLog.logDebug(TAG, "Connection lost!");
            // A successful connect does not reset lostCount, so the limit covers the whole service
            // run.
            lostCount++;

            // If we are at the limit, we show a message that prompts users to try again
            if (lostCount >= 5) {
                abortUpgrade(upgradeFileName, getString(R.string.upgrade_abort_connection_lost, upgradeName));
            } else {
                failureCount = 0;
                reconnecting = true;
                scanner.stop();
                // Rescans for the stored device address over LE for 30 seconds; onDeviceFound
                // reconnects, and onScanTimeout aborts.
                scanner.setTimeout(30_000);
                scanner.startScan(this.connection.getDevice().getAddress(), ConnectionType.LE);
            }
        }

        case ConnectionFailed -> { // This means we should always do a reconnect
            DebugLog.logDebug(TAG, "Failed to connect!");
            this.handler.removeCallbacks(progressPoller);
            failureCount++;

            // Failure counts 1 through 3 rescan, and the fourth consecutive failure aborts.
            if (failureCount > 3) {
                abortUpgrade(upgradeFileName, getString(R.string.upgrade_abort_connection, upgradeName));
            } else {
                scanner.stop();
                scanner.setTimeout(30_000);
                scanner.startScan(this.connection.getDevice().getAddress(), ConnectionType.LE);
            }
        }

        case Disconnected -> {
            this.handler.removeCallbacks(progressPoller);

            // Only the disconnect requested after a successful version command starts a scan; any
            // other disconnect just stops the poller.
            if (this.rescanOnDisconnect) {
                this.rescanOnDisconnect = false;
                this.scanner.stop();

                // Allow an extra 120 seconds after for making sure the V1 is written.
                int timeout = (this.currentDevice.getProgramTime() * 1000) + 120_000;
                // The program time is in seconds, so a program time of 60 gives 60 * 1000 +
                // 120,000 = 180,000 ms of scanning.
                this.scanner.setTimeout(timeout);

                DebugLog.logDebug(TAG, "Disconnected, starting scan!");
                this.scanner.startScan(this.connection.getDevice().getAddress(), ConnectionType.LE);
                // The tracker starts here, so the poller's elapsed time counts from the
                // disconnect.
                this.progressTracker.start();
                this.handler.postDelayed(progressPoller, 250);
            }
        }

        default -> {
            // Do nothing
        }
        }
    }

    /*****************************************************************************
     ** DeviceManager.Listener section
     *****************************************************************************/

    @Override
    public boolean wantsUi() {
        // Reports whether an upgrade run has started; isSilent and onCommand both rely on it.
        return this.running.get();
    }

    @Override
    public boolean onCommand(String extra) {
        // Claims a command only while running, and only when its non-empty argument equals the
        // target serial; a null, empty or different serial returns false.
        return (extra != null &&
                wantsUi() &&
                !extra.isEmpty() &&
                extra.equals(this.targetSerial));
    }

    @Override
    public boolean isSilent() {
        // Silent exactly while an upgrade is running.
        return wantsUi();
    }

    /*****************************************************************************
     ** ESPUpgradeListener section
     *****************************************************************************/

    /**
     ** {@inheritDoc} maps the write progress onto the current device progress.
     **
     ** @param progress The current progress.
     */
    @Override
    public void onProgress(float progress) {
        DebugLog.logDebug(TAG, String.format("Write progress: %.2f%%", progress));

        // A progress of 0.5 gives round(23.5) + 2 = 26, so a progress running from 0 to 1 spans
        // 2–49, between the headers-set stage (2) and the write-finished stage (50).
        int overall = Math.round(progress * 47) + 2;
        postProgress(currentIndex, deviceList.size(), overall);
    }

    /** {@inheritDoc} sends the current device's headers once we have bus control. */
    @Override
    public void onCancel() {
        DebugLog.logDebug(TAG, "Gained Bus Control");

        // With no current device, gaining bus control simply advances; otherwise it starts the
        // device by sending its headers at stage 1.
        if (this.currentDevice == null) {
            advanceToNextDevice();
        } else {
            postProgress(currentIndex, deviceList.size(), 1);
            sendDeviceHeaders(this.currentDevice);
        }
    }

    /** {@inheritDoc} starts the current device upgrade data transferring to the V1. */
    @Override
    public void onComplete() {
        DebugLog.logDebug(TAG,
            String.format("Successfully set %s external device headers, starting upgrade write",
                          this.currentDevice.getVersionType().toString()));

        // Stage 2; the data write that follows reports through onProgress and ends in
        // onFlagsChanged.
        postProgress(currentIndex, deviceList.size(), 2);
        this.connection.getConnection().sendUpgradeData(this.currentDevice.copyData());
    }

    /**
     ** {@inheritDoc}
     **
     ** If any failures occur we attempt to reinstall the upgrade 3 times
     ** before we just abort it.
     **/
    @Override
    public void onError(int error) {
        DebugLog.logDebug(TAG, "Received a failure: " + error);

        // Errors are only handled while the V1 is connected.
        if (connection.isConnectedToDevice() && !retryInstall()) {
            abortUpgrade(upgradeFileName, getString(R.string.upgrade_abort, upgradeName, error));
        }
    }

    /** {@inheritDoc} the upgrade data was written, so the 'DevP' command is sent. */
    @Override
    public void onFlagsChanged(byte flags) {
        DebugLog.logDebug(TAG,
            String.format("Finished writing %s upgrade data, sending 'DevP' command",
                          this.currentDevice.getVersionType().toString()));

        // Stage 50 marks the data as written; the version command's success arrives in
        // getDeviceCount.
        postProgress(currentIndex, deviceList.size(), 50);
        connection.getConnection().sendCommand(this.currentDevice.getVersion());
    }

    /** {@inheritDoc} the 'DevP' request succeeded, so we disconnect from the V1. */
    @Override
    public void getDeviceCount() {
        // Stage 51 is also where the progress poller picks up once the disconnect below starts the
        // scan.
        DebugLog.logDebug(TAG, "'DevP' request was successfully, disconnecting from V1");
        postProgress(currentIndex, deviceList.size(), 51);

        // When we disconnect, the scanner is started and waits for the V1 to
        // come back, allowing a reconnect so we can verify the written device.
        this.rescanOnDisconnect = true;
        this.connection.disconnectClient(true);
    }

    /** {@inheritDoc} prints the page that was resent. */
    @Override
    public void onChunkSent(int count) {
        DebugLog.logDebug(TAG, String.format("Resending page: %d", count));
    }

    @Override
    public void onReboot() {
        DebugLog.logDebug(TAG, "Released Bus Control");
    }

    /*****************************************************************************
     ** Bluetooth serial commands
     *****************************************************************************/

    public final void sendDeviceHeaders(UpgradeDatum datum) {
        DebugLog.logDebug(TAG,
            String.format("Sending device headers to %s ...", datum.getVersionType().toString()));

        // The header is built from the device version and its data; onComplete then logs the
        // headers as set and starts the data write.
        byte[] data = UpgradeUtils.buildHeader(datum.getVersion(), datum.copyData(), (byte) -1);
        this.connection.getConnection().sendHeaders(data);
    }

    /** Requests the headers from the V1, used to verify slots are correctly actually written. */
    public final void verifyHeaders() {
        // Serves only as the retry path of requestDeviceCheck; a failed reply here aborts with
        // code 229 instead of retrying again.
        this.connection.getConnection()
            .requestHeaders(
                    DeviceModel.VALENTINE_ONE,
                    (slots, state) -> onSetHeadersResult(slots, state));
    }

    /** Requests the headers from the V1 again after a failed request. */
    public final void retryHeaderRequest() {
        // The second and last attempt at the first header read; onProgramHeadersResult aborts with
        // code 229 on another failure.
        this.connection.getConnection().requestHeaders(DeviceModel.VALENTINE_ONE,
            (slots, state) -> onProgramHeadersResult(slots, state));
    }

    /** Requests the headers from the V1, called during a reconnection. */
    public final void requestDeviceCheck() {
        // The first header read after the V1 returns; one failure falls back to verifyHeaders.
        this.connection.getConnection().requestHeaders(DeviceModel.VALENTINE_ONE,
            (slots, state) -> onVerifyHeadersResult(slots, state));
    }

    /*****************************************************************************
     ** ConnectionClient upgrading callbacks
     *****************************************************************************/

    /** Loads the upgrade file and determines which devices need to have upgrades installed. */
    public final void loadHeaders(CodeSlot[] slots) {
        UpgradeFile upgrades;

        // Runs on an executor thread through loadHeadersAsync, so the file read and everything it
        // triggers, including the first advanceToNextDevice and any abort, happen off the main
        // thread.
        try {
            upgrades = UpgradeUtils.readUpgradeFile(this, this.upgradeFileName);
        } catch (IOException e) {
            abortUpgrade(this.upgradeFileName, getString(R.string.upgrade_abort_load, this.upgradeName));
            return;
        }

        this.upgradeFile = upgrades;
        this.deviceList.clear();

        // Holds four slot version strings, filled from the headers when copyValidSlots succeeds
        // and otherwise replaced by the enabled slot values.
        String[] versions = new String[4];

        // When the slots are valid, the V1's current versions are recorded as device info before
        // anything is written.
        if (UpgradeUtils.copyValidSlots(slots, versions)) {
            Device oldDevice = new Device(
                this.targetSerial, versions,
                DeviceModel.VALENTINE_ONE, false);

            UpgradeUtils.addDeviceInfo(this, oldDevice);
        } else {
            versions = UpgradeUtils.getEnabledSlotValues(slots);
        }

        // Only datums missing from every slot are queued, so a V1 that already has all versions
        // yields an empty list and advanceToNextDevice finishes at once.
        List<UpgradeDatum> installList = filterDevices(upgrades, versions);
        this.deviceList.addAll(installList);
        this.deviceProgress = 0;
        this.overallProgress = 0;
        this.currentIndex = -1; // advanceToNextDevice increments this value.

        advanceToNextDevice();
    }

    /** Retries the current device install if it hasn't been retried too many times already. */
    public final boolean retryInstall() {
        // Without a current device there is nothing to restart, so errors before the first advance
        // cannot be retried.
        if (this.currentDevice == null) {
            return false;
        }

        VersionTag type = this.currentDevice.getVersionType();

        // Each VersionTag gets three retries: counts 0, 1 and 2 pass, and the third increment
        // reaches 3 and blocks the next retry.
        if (!canRetry(this.currentDevice.getVersionType())) {
            return false;
        }

        incrementRetry(this.currentDevice.getVersionType());

        DebugLog.logDebug(TAG,
            String.format("Retrying to install %s upgrade", type.toString()));

        // start the current device over.
        postProgress(currentIndex, deviceList.size(), 0);
        // Restarts the same device from stage 0 by setting the model again, the call
        // advanceToNextDevice uses to begin a device; currentIndex is unchanged.
        this.connection.getConnection().setModel(DeviceModel.VALENTINE_ONE);

        return true;
    }

    /** Checks that the current device's version is in the V1's external device headers. */
    public final void checkVersionAndWrite(CodeSlot[] slots) {
        String version = this.currentDevice.getVersion();

        // Either advance to the next device, or retry writing the current device.
        if (!UpgradeUtils.isSlotEnabled(slots, version)) {
            DebugLog.logDebug(TAG,
                String.format("%s active version: %s was not found in the V1's external device headers!",
                    this.currentDevice.getVersionType(), version));

            // If out of retries, cancels the current service.
            if (!retryInstall()) {
                // Running out of retries ends the run with code 228 in the message.
                abortUpgrade(upgradeFileName, getString(R.string.upgrade_abort, upgradeName, 228));
            }

            return;
        }

        // We succeeded, short-circuit to a new device write.
        postProgress(currentIndex, deviceList.size(), 100);

        // Refreshes the stored device info with the versions read back before moving on.
        String[] versions = new String[4];
        if (UpgradeUtils.copyValidSlots(slots, versions)) {
            Device device = new Device(
                this.targetSerial, versions,
                DeviceModel.VALENTINE_ONE, false);

            UpgradeUtils.addDeviceInfo(this, device);
        }

        advanceToNextDevice();
    }

    /**
     * Result of the verifyHeaders retry; any error aborts with code 229.
     */
    public final void onSetHeadersResult(CodeSlot[] rawHeaders, String error) {
        if (error != null) {
            abortUpgrade(upgradeFileName, getString(R.string.upgrade_abort, upgradeName, 229));
        } else {
            checkVersionAndWrite(rawHeaders);
        }
    }

    /**
     * Result of retryHeaderRequest: a second failed read aborts with code 229, and a good one
     * loads the file off the main thread.
     */
    public final void onProgramHeadersResult(CodeSlot[] rawHeaders, String error) {
        if (error != null) {
            abortUpgrade(upgradeFileName, getString(R.string.upgrade_abort, upgradeName, 229));
        } else {
            loadHeadersAsync(rawHeaders);
        }
    }

    /** Checks the write headers method if the result was good. */
    public final void onVerifyHeadersResult(CodeSlot[] rawHeaders, String state) {
        // A non-null state means the read failed; the one retry goes through verifyHeaders.
        if (state != null) {
            // try again
            verifyHeaders();
            return;
        }

        checkVersionAndWrite(rawHeaders);
    }

    /**
     * Result of the first header read from startUpgrade; a failure retries once through
     * retryHeaderRequest.
     */
    public final void onRequestHeadersResult(CodeSlot[] rawHeaders, String state) {
        if (state != null) {
            // try again
            DebugLog.logDebug(TAG, "Failed to request headers, trying again");
            retryHeaderRequest();
            return;
        }

        DebugLog.logDebug(TAG, "Received headers, starting programming");
        loadHeadersAsync(rawHeaders);
    }

    /*****************************************************************************
     ** Upgrading section
     *****************************************************************************/

    public final void startUpgrade(Intent intent) {
        // Only the first start proceeds; while running, later start intents return here without
        // touching the current run.
        if (this.running.getAndSet(true)) {
            return;
        }

        String file = intent.getStringExtra(EXTRA_UPGRADE_FILE_NAME);

        if (file == null) {
            // The abort passes the stored upgradeFileName, which is still null on a fresh service.
            abortUpgrade(this.upgradeFileName, getString(R.string.upgrade_abort_no_file_name));
            return;
        }

        String name = UpgradeUtils.getLastSegment(file);
        Link link = this.connection.getConnection();

        // Only abort if the connection is neither ready nor busy.
        if (!link.isReady() && !link.isBusy()) {
            // The message uses the derived name, since the fields are stored only after this
            // check.
            abortUpgrade(this.upgradeFileName, getString(R.string.upgrade_abort_missing, name));
            return;
        }

        // Store the upgrade data
        this.upgradeFileName = file;
        this.upgradeName = name;
        // The target serial is the file name's prefix; finishSuccessfully derives it the same way
        // for cleanup.
        this.targetSerial = UpgradeUtils.getFilePrefix(file);
        // Records the serial-to-file preference for this run; finishSuccessfully removes it on
        // success.
        UpgradeUtils.savePreference(this, this.targetSerial, this.upgradeFileName);
        UpgradeUtils.removeRecoveryUpgrade(this, this.targetSerial);
        this.retryCounts.clear();

        // Every tag starts at 0, so canRetry, which refuses missing entries, allows retries for
        // all of them.
        for (VersionTag tag : VersionTag.values()) {
            this.retryCounts.put(tag, 0);
        }

        DebugLog.logDebug(TAG, "Requesting headers!");
        // The header reply drives the rest of the run through onRequestHeadersResult.
        link.requestHeaders(
            DeviceModel.VALENTINE_ONE,
            (slots, state) -> onRequestHeadersResult(slots, state));
    }

    /** Aborts the upgrade, stops the foreground notification, and sends a broadcast to listeners. */
    public final void abortUpgrade(String upgradeFile, String reason) {
        // stopForeground(false) leaves the progress notification up, and stopSelf leads to
        // onDestroy, which clears running and closes the link.
        stopForeground(false);
        stopSelf();
        this.handler.removeCallbacks(progressPoller);

        NotificationManagerCompat helper = NotificationManagerCompat.from(this);
        // The failure notice uses its own ID, and the broadcast carries the file name and the
        // reason for local receivers.
        helper.notify(RESULT_NOTIFICATION, buildFailureNotification(reason));

        Intent finished = new Intent(ACTION_UPGRADE_FAILED)
            .putExtra(EXTRA_UPGRADE_FILE_NAME, upgradeFile)
            .putExtra(EXTRA_FAILURE_MSG, reason);

        LocalBroadcastManager.getInstance(this).sendBroadcast(finished);
    }

    /** Streamlines progress information to UI and notification listeners. */
    public final void postProgress(int current, int totalSteps, int deviceProgress) {
        // Overall progress is the share of devices before the current one: index 1 of 3 gives 1 /
        // 3 * 100 = 33.3, truncated to 33, and an empty list reports 100.
        this.deviceProgress = deviceProgress;
        this.overallProgress = totalSteps == 0 ? 100 :
            (int) ((float) current / (float) totalSteps * 100);

        Bundle progressInformation = new Bundle();
        progressInformation.putString(EXTRA_UPGRADE_NAME, this.upgradeName);
        progressInformation.putString(EXTRA_TARGET_SN, this.targetSerial);
        // The step label is numbered from 1, so index 0 shows device 1.
        progressInformation.putString(EXTRA_OVERALL_STEP_TEXT,
            getString(R.string.device_number, current + 1));
        progressInformation.putString(EXTRA_DEVICE_PROGRESS_TEXT,
            getString(R.string.global_upgrade));
        progressInformation.putInt(EXTRA_OVERALL_STEP, current);
        progressInformation.putInt(EXTRA_TOTAL_DEVICES, totalSteps);
        progressInformation.putInt(EXTRA_OVERALL_PROGRESS, this.overallProgress);
        progressInformation.putInt(EXTRA_DEVICE_PROGRESS, deviceProgress);

        NotificationManagerCompat helper = NotificationManagerCompat.from(this);
        // Reuses PROGRESS_NOTIFICATION, so each update replaces the foreground notification.
        helper.notify(
            PROGRESS_NOTIFICATION,
            buildProgressNotification(progressInformation, upgradeName)
        );

        // Listeners get the same Bundle that the notification's intent carries.
        Intent update = new Intent(ACTION_UPGRADE_PROGRESS)
            .putExtra(EXTRA_PROGRESS_INFORMATION, progressInformation);
        LocalBroadcastManager
            .getInstance(this)
            .sendBroadcast(update);
    }

    /** Sets the current device index, and starts the progress of the next device. */
    public final void advanceToNextDevice() {
        // The run is finished when currentIndex is already the last index; with an empty list, -1
        // <= -1 holds, so the run finishes through postProgress(-1, 0, 100).
        if ((deviceList.size() - 1) <= this.currentIndex) {
            postProgress(currentIndex, deviceList.size(), 100);
            finishSuccessfully(this.upgradeFileName);
            return;
        }

        // The pre-increment moves to the next datum before it becomes current.
        this.currentDevice = deviceList.get(++this.currentIndex);
        postProgress(currentIndex, deviceList.size(), 0);
        // After this call the run waits on the link's callbacks, and onCancel sends headers for
        // whatever device is current at that point.
        this.connection.getConnection().setModel(DeviceModel.VALENTINE_ONE);
    }

    /**
     * Passed as the completion callback to resumePendingUpgrade in finishSuccessfully.
     */
    public final void completeUpgrade(String file) {
        stopServiceWithUpdate(file);
    }

    /** Cleans up after all devices were upgraded and finishes the service. */
    public final void finishSuccessfully(String file) {
        DebugLog.logDebug(TAG, "Upgrade successful...");
        // Stops the poller before cleanup so no late progress is posted.
        this.handler.removeCallbacks(progressPoller);

        // Cleanup any references to the upgrade files
        String serial = UpgradeUtils.getFilePrefix(file);
        // The serial comes from the file name again, and the saved preference and the upgrade file
        // are removed for it.
        UpgradeUtils.removePreference(this, serial);
        this.connection.setExtra(serial, file);
        UpgradeUtils.deleteUpgradeFile(this, file);

        Device deviceInfo = UpgradeUtils.findDeviceInfo(this, serial);
        // With recorded device info, a snapshot stamped with the current time is saved as pending;
        // on a network it is resumed, and the service stays up until completeUpgrade is called
        // back.
        if (deviceInfo != null) {
            DeviceSnapshot snap = DeviceSnapshot.fromDevice(
                deviceInfo, System.currentTimeMillis());

            UpgradeUtils.savePendingUpgrade(this, snap);

            // Without a network the service stops at once below, and the saved snapshot stays
            // pending.
            if (UpgradeUtils.isNetworkAvailable(this)) {
                UpgradeUtils.resumePendingUpgrade(this,
                    this.connection.getUpgradeService(),
                    serial, () -> completeUpgrade(file));

                return;
            }
        }

        // Stop the service completely and send information now.
        stopServiceWithUpdate(file);
    }

    /**
     * The success counterpart of abortUpgrade: the same stop sequence, then a status notification
     * and a status-update broadcast carrying the file name.
     */
    public final void stopServiceWithUpdate(String file) {
        stopForeground(false);
        stopSelf();

        NotificationManagerCompat helper = NotificationManagerCompat.from(this);
        helper.notify(RESULT_NOTIFICATION, buildStatusNotification());

        Intent finished = new Intent(ACTION_UPGRADE_STATUS_UPDATE)
            .putExtra(EXTRA_UPGRADE_FILE_NAME, file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(finished);
    }

    /** Loads the upgrade file off the main thread. */
    public final void loadHeadersAsync(CodeSlot[] rawHeaders) {
        // Each call creates a new single-thread executor and runs loadHeaders on it.
        Executors.newSingleThreadExecutor()
            .execute(() -> loadHeaders(rawHeaders));
    }

    /** Increments a specific retry count of versions. */
    public final void incrementRetry(VersionTag tag) {
        Integer count = this.retryCounts.get(tag);

        // A missing entry starts at 1, so incrementing works even for tags that were never reset.
        if (count == null) {
            count = 1;
        } else {
            count += 1;
        }

        retryCounts.put(tag, count);
    }

    /** Determines if a version type can be retried or not. */
    public final boolean canRetry(VersionTag tag) {
        // Invalid tags are never retried, whatever their count.
        if (tag == VersionTag.Invalid) {
            return false;
        }

        Integer count = retryCounts.get(tag);

        // A missing entry can't be retried.
        return count != null && count < 3;
    }

    /*****************************************************************************
     ** Utility members
     *****************************************************************************/

     /** Returns a list of the devices that need upgrades installed. */
     public static List<UpgradeDatum> filterDevices(UpgradeFile upgrades, String[] slots) {
         List<UpgradeDatum> toUpgrade = new ArrayList<>();

         // Keeps each datum whose version equals no slot string; for example, slots {A, B} with
         // data versions A and C keep only C, and repeated data versions are each kept.
         for (UpgradeDatum datum : upgrades.getUpgradeData()) {
             String upgradeVersion = datum.getVersion();
             boolean installNeeded = true;

             for (String slotVersion : slots) {
                 // equals is called on each slot entry, so the array must not hold null entries.
                 if (slotVersion.equals(upgradeVersion)) {
                     installNeeded = false;
                     break;
                 }
             }

             if (installNeeded) {
                 toUpgrade.add(datum);
             }
         }

         return toUpgrade;
     }

    public static void ensureNotificationChannel(Context context) {
        NotificationManager manager
            = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // Does nothing without a NotificationManager; otherwise the channel is created at default
        // importance with no sound, and recreating an existing channel keeps the user's settings.
        if (manager != null) {
            String description = context.getString(R.string.upgrade_service_notification_channel);
            NotificationChannel channel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                description,
                NotificationManager.IMPORTANCE_DEFAULT);

            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }
    }

    public final Notification buildStatusNotification() {
        // Tapping opens UpgradeActivity with the status-update action and the file name.
        Intent intent = new Intent(this, UpgradeActivity.class)
            .setAction(ACTION_UPGRADE_STATUS_UPDATE)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(EXTRA_UPGRADE_FILE_NAME, this.upgradeFileName);

        TaskStackBuilder stack = TaskStackBuilder.create(this);
        stack.addNextIntent(intent);
        // Request code 400 with FLAG_UPDATE_CURRENT means an equal intent, with the same action
        // and target, replaces the extras of an earlier pending intent; the three distinct actions
        // keep these intents apart.
        PendingIntent pendingIntent = stack.getPendingIntent(400,
            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        // Ongoing keeps the notification from being swiped away, while auto-cancel removes it when
        // tapped.
        builder.setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.success_message, upgradeName))
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.ic_upgrade)
            .setColor(Color.WHITE)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setOngoing(true)
            .setAutoCancel(true);

        return builder.build();
    }

    public final Notification buildProgressNotification(Bundle info, String name) {
        Intent intent = new Intent(this, UpgradeActivity.class)
            .setAction(ACTION_UPGRADE_PROGRESS)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(EXTRA_PROGRESS_INFORMATION, info);

        // The notification shows overall progress, the share of devices passed, not the current
        // device's stage.
        int progress = info.getInt(EXTRA_OVERALL_PROGRESS);

        TaskStackBuilder stack = TaskStackBuilder.create(this);
        stack.addNextIntent(intent);
        PendingIntent pendingIntent = stack.getPendingIntent(400,
            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        // A determinate bar out of 100, matching the percentage text.
        builder.setContentTitle(getString(R.string.upgrade_progress_notification, name))
            .setContentText(String.format("%d%%", progress))
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.ic_progress)
            .setColor(Color.WHITE)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setProgress(100, progress, false)
            .setOngoing(true);

        return builder.build();
    }

    public final Notification buildFailureNotification(String failureMsg) {
        // The failure intent carries the upgrade name and message, unlike the failure broadcast,
        // which carries the file name.
        Intent intent = new Intent(this, UpgradeActivity.class)
            .setAction(ACTION_UPGRADE_FAILED)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(EXTRA_UPGRADE_NAME, this.upgradeName)
            .putExtra(EXTRA_FAILURE_MSG, failureMsg);

        TaskStackBuilder stack = TaskStackBuilder.create(this);
        stack.addNextIntent(intent);
        PendingIntent pendingIntent = stack.getPendingIntent(400,
            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        builder.setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.failure_message, this.upgradeName))
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(Color.WHITE)
            .setCategory(NotificationCompat.CATEGORY_ERROR)
            .setOngoing(true)
            .setAutoCancel(true);

        return builder.build();
    }
}
