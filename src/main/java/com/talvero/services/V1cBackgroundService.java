/*
 * Runs as a foreground service that mirrors the device connection in one ongoing status
 * notification and turns band and laser alerts into alert notifications, one channel per band.
 * onCreate registers the service as a DeviceManager listener, creates the notification channels
 * and starts in the foreground. The controller's callbacks then replace the status notification
 * under NOTIFICATION_ID or post alert notifications with ids from notificationIdSeq. Buttons on
 * the status notification broadcast ACTION_* intents, which actionReceiver routes to shutdown,
 * reconnect or profile reading. After a lost or failed connection, a delayed task on handler stops
 * the service unless a new state change clears it first, and alert counters and ids are reset
 * together once notificationCount exceeds notificationMode.
 */
package com.talvero.services;

import app.alerts3.AlertProfile;
import app.alerts3.AlertSettings;
import app.alerts3.DeviceScanner;
import app.alerts3.AlertSource;
import app.alerts3.FrequencyBandAlerts;
import app.io.DebugLog;
import app.io.V1Controller;
import app.radar.model.Band;
import app.radar.model.Direction;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.base.BaseService;

import app.status.DeviceStatus;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.profile.Profile;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.DrawableRes;

import com.talvero.activities.HomeValentineActivity;
import com.talvero.activities.NotificationSettingsActivity;
import com.talvero.controllers.DeviceManager;
import com.talvero.R;

import java.util.List;

import app.bluetooth.ConnectionState;

public class V1cBackgroundService extends BaseService {

    /**
     * Set in onCreate; every status and alert notification is posted and cancelled through it.
     */
    public NotificationManagerCompat notificationManager;
    /**
     * Main-looper handler used only for the reconnect timeout; every connection state change
     * clears it.
     */
    public Handler handler;
    
    public DeviceManager controller;
    public V1Controller preferences;
    /**
     * Band settings from controller.getServiceSettings(), read once in onCreate. They decide which
     * bands notify and whether only in-box alerts count.
     */
    public AlertSettings alertFilter;

    /**
     * Threshold for resetAlertCounters: once more than this many alerts have been posted, the next
     * alert first clears the earlier ones.
     */
    public int notificationMode;

    /**
     * Latch so that one continuous laser episode posts a single notification; laserMissCount
     * counts the consecutive non-alerting statuses that end the episode.
     */
    public boolean laserAlertActive;
    public int laserMissCount;

    /**
     * Per-band ringtones read in onCreate and passed both to the channels and to each alert
     * notification.
     */
    public Uri laserSound, kaSound, kSound, kuSound, xSound;

    /**
     * notificationCount counts alerts posted since the last reset. notificationIdSeq supplies
     * their notification ids, starting at 1.
     */
    public int notificationCount, notificationIdSeq;


    /**
     * Per-band counts shown as the number on each alert notification; all of them are reset
     * together.
     */
    public int kAlertCount, kaAlertCount, kuAlertCount, xAlertCount, laserAlertCount;


    private static final String NOTIFICATION_CHANNEL_ID = "valentine_bg_service_01";
    private static final String NOTIFICATION_CHANNEL_GROUP_ID = "valentine_alert_group_01";
    private static final String NOTIFICATION_CHANNEL_KA_ID = "valentine_ka_band_channel_01";
    private static final String NOTIFICATION_CHANNEL_K_ID = "valentine_k_band_channel_01";
    private static final String NOTIFICATION_CHANNEL_KU_ID = "valentine_ku_band_channel_01";
    private static final String NOTIFICATION_CHANNEL_X_ID = "valentine_x_band_channel_01";
    private static final String NOTIFICATION_CHANNEL_LS_ID = "valentine_laser_channel_01";
    /**
     * Id of the single status notification, which startForeground posts and every connection
     * callback replaces.
     */
    private static final int NOTIFICATION_ID = 10280;

    /**
     * Action strings for the notification buttons; actionReceiver is registered for exactly these
     * three.
     */
    public static final String ACTION_RECONNECT = "com.talvero.services.ACTION_RECONNECT",
            ACTION_SHUTDOWN = "com.talvero.services.ACTION_SHUTDOWN",
            ACTION_READ_PROFILE = "com.talvero.services.ACTION_READ_PROFILE";


    /**
     * Fields start empty; the real objects are assigned in onCreate, once the service has a
     * context.
     */
    public V1cBackgroundService() {
        super();
        preferences = null;
        controller = null;
        notificationManager = null;
        alertFilter = null;

        laserSound = kaSound = kSound = kuSound = xSound = null;

        laserAlertActive = false;
        laserMissCount = 0;

        notificationMode = notificationCount = notificationIdSeq = 0;
        kAlertCount = kaAlertCount = kuAlertCount = xAlertCount = laserAlertCount = 0;
    }

    /**
     * Wraps a broadcast of actionName as a notification button. Because every button uses request
     * code 0 with FLAG_UPDATE_CURRENT, buttons with the same action share one PendingIntent, while
     * different actions stay distinct because their intents differ.
     */
    public static final NotificationCompat.Action createAction(
            Context context, int icon, CharSequence label, String actionName) {
        Intent intent = new Intent(actionName);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Action(icon, label, pendingIntent);
    }

    /**
     * Opens the given activity in a new task and clears any activities above an existing copy.
     * FLAG_IMMUTABLE keeps the intent from being changed by whoever sends it.
     */
    public static final PendingIntent activityPendingIntent(Context context, Class<? extends Activity> activity) {
        return PendingIntent.getActivity(
                context,
                0,
                new Intent(context, activity).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Maps the four status flags to a label. Connected, alerting, unmuted and not detecting gives
     * the release-soon text. Connected and muted gives the within-bandwidth text, whatever the
     * other two flags are. The monitoring text covers muted, disconnected and not alerting, or
     * connected with all three other flags false. Every other combination gives "", for example
     * connected, alerting, unmuted and detecting.
     */
    public static String describeAlertState(Context context, DeviceStatus status) {
        if (status.isConnected() && status.isAlertActive() && !status.isMuted() && !status
                .isDetecting()) {
            return context.getString(R.string.label_muting_release_detector_soon);
        }
        if (status.isConnected() && status.isAlertActive() && status.isMuted() && status
                .isDetecting()
                || status.isConnected() && !status.isAlertActive() && status.isMuted() && !status
                .isDetecting()
                || status.isConnected() && !status.isAlertActive() && status.isMuted() && status
                .isDetecting()
                || status.isConnected() && status.isAlertActive() && status.isMuted() && !status
                .isDetecting()) {
            return context.getString(R.string.label_muting_within_bandwidth);
        }
        if (!status.isConnected() && !status.isAlertActive() && status.isMuted() && status
                .isDetecting() ||
                !status.isConnected() && !status.isAlertActive() && status.isMuted() && !status
                        .isDetecting() ||
                status.isConnected() && !status.isAlertActive() && !status.isMuted() && !status
                        .isDetecting()) {
            return context.getString(R.string.label_muting_monitoring);
        }
        return "";
    }


    /**
     * Builds an ongoing notification whose tap opens HomeValentineActivity and whose ticker
     * repeats the text. An actions array passed explicitly as null adds no buttons.
     */
    public static final NotificationCompat.Builder newNotificationBuilder(
            Context context,
            String channelId,
            int color,
            @DrawableRes int smallIcon,
            CharSequence title,
            CharSequence text,
            NotificationCompat.Action... actions) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context,
                channelId)
                .setColor(color)
                .setSmallIcon(smallIcon)
                .setContentIntent(activityPendingIntent(context, HomeValentineActivity.class))
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(text)
                .setOngoing(true);

        if (actions != null) {
            for (NotificationCompat.Action action : actions) {
                builder.addAction(action);
            }
        }
        return builder;
    }

    /**
     * The same builder with the app's notification icon fixed; every status notification here is
     * built through it.
     */
    public static final NotificationCompat.Builder newServiceNotificationBuilder(
            Context context,
            String channelId,
            int color,
            CharSequence title,
            CharSequence text,
            NotificationCompat.Action... actions) {
        return newNotificationBuilder(context, channelId, color, R.drawable.ic_notification, title, text, actions);
    }

    /**
     * Bits 4 or 5 choose the Ka label, 6 to 8 the Ku label, and any other value the laser label.
     * The text says "In" when boxBand names a band and "Out" when it is Band.Invalid. For example,
     * bits 7 with boxBand Invalid yields the Ku label, bandName, the direction and "Out".
     */
    public final String buildAlertText(Direction direction, int bits, String bandName, Band boxBand) {
        String bandLabel;
        switch (bits) {
            default:
                bandLabel = getString(R.string.band_label_laser);
                break;
            case 4:
            case 5:
                bandLabel = getString(R.string.band_label_ka);
                break;
            case 6:
            case 7:
            case 8:
                bandLabel = getString(R.string.band_label_ku);
                break;
        }
        String inBoxInOut = boxBand == Band.Invalid ? "Out" : "In";
        return getString(R.string.alert_short, bandLabel, bandName, direction.toString(), inBoxInOut);
    }

    /**
     * True when any enabled box for the alert's band has a frequency range containing the alert's
     * frequency. A band whose box list is null or empty never matches.
     */
    public final boolean matchesPriorityFilter(AlertSource alert, FrequencyBandAlerts boxes) {
        int freqKhz = alert.getFrequency();
        List<AlertProfile> bandAlerts = boxes.getAlerts(alert.getBand());
        if (bandAlerts == null || bandAlerts.isEmpty()) {
            return false;
        }
        for (int i = 0; i < bandAlerts.size(); i++) {
            AlertProfile band = bandAlerts.get(i);
            if (band.enabled && band.frequencyRange.contains(freqKhz)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Static accessors that actionReceiver uses to reach the service's handler and controller.
     */
    public static Handler getHandler(V1cBackgroundService service) {
        return service.handler;
    }

    public static DeviceManager getController(V1cBackgroundService service) {
        return service.controller;
    }

    /**
     * Receives the three button actions on the main thread. Reconnect first clears pending handler
     * callbacks, so a running 60-second shutdown timeout cannot stop the service during the new
     * attempt.
     */
    public BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case V1cBackgroundService.ACTION_SHUTDOWN:
                    V1cBackgroundService.this.shutdown();
                    break;
                case V1cBackgroundService.ACTION_RECONNECT:
                    V1cBackgroundService.getHandler(V1cBackgroundService.this).removeCallbacksAndMessages(null);
                    getController(V1cBackgroundService.this).startConnection();
                    break;
                case V1cBackgroundService.ACTION_READ_PROFILE:
                    getController(V1cBackgroundService.this).initializeClient(false);
                    break;
            }

        }
    };

    @Override
    public void onCreate() {

        super.onCreate();
        preferences = V1Controller.getInstance();
        // Registering as a listener routes the controller's callbacks below to this instance.
        controller = DeviceManager.getInstance(this);
        controller.addListener(this);
    
        // Ringtones are read before the channels are created, because each alert channel takes its
        // sound at creation.
        laserSound = NotificationSettingsActivity.getRingtoneUri(Band.Laser, this);
        kaSound = NotificationSettingsActivity.getRingtoneUri(Band.Ka, this);
        kSound = NotificationSettingsActivity.getRingtoneUri(Band.K, this);
        kuSound = NotificationSettingsActivity.getRingtoneUri(Band.Ku, this);
        xSound = NotificationSettingsActivity.getRingtoneUri(Band.X, this);
        // The channels must exist before startForeground, since the notification posted there
        // names NOTIFICATION_CHANNEL_ID.
        createNotificationChannels(this, laserSound, kaSound, kSound, kuSound, xSound);

        Notification notification = newServiceNotificationBuilder(
                this,
                NOTIFICATION_CHANNEL_ID,
                0,
                getString(R.string.app_name),
                controller.getStatusText(),
                createAction(this, 0, getString(R.string.stop), ACTION_SHUTDOWN)).build();

        // Promotes the service with the status notification and the connected-device type. Later
        // status updates reuse NOTIFICATION_ID to replace this notification.
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        notificationManager = NotificationManagerCompat.from(this);

        handler = new Handler(Looper.getMainLooper());

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SHUTDOWN);
        filter.addAction(ACTION_RECONNECT);
        filter.addAction(ACTION_READ_PROFILE);

        // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions.
        registerReceiver(this.actionReceiver, filter, RECEIVER_NOT_EXPORTED);

        // These settings are read once here, so later changes take effect only when the service is
        // created again.
        notificationMode = NotificationSettingsActivity.getNotificationMode(this);
        alertFilter = controller.getServiceSettings();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops any pending reconnect timeout so it cannot call shutdown after destruction.
        handler.removeCallbacksAndMessages(null);
        notificationManager.cancelAll();

        // Detaching stops controller callbacks from reaching a destroyed service.
        controller.detachListener(this, false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        unregisterReceiver(actionReceiver);
    }

    /**
     * Creates one silent status channel and five alert channels, one per band. Each alert channel
     * belongs to the alert group and has its own ringtone with notification audio usage. The
     * platform keeps a channel's sound once the channel exists, so running this again with the
     * same ids does not change the sounds of existing channels.
     */
    public static void createNotificationChannels(Context context,
                                                   Uri laserUri,
                                                   Uri kaUri,
                                                   Uri kUri,
                                                   Uri kuUri,
                                                   Uri xUri) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context
                .NOTIFICATION_SERVICE);
        CharSequence name = context.getString(R.string.service_name);

        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                name,
                NotificationManager.IMPORTANCE_DEFAULT);
        // Silent, so frequent status updates make no sound.
        notificationChannel.setSound(null, null);
        manager.createNotificationChannel(notificationChannel);

        name = context.getString(R.string.notifications_alert_group_name);

        NotificationChannelGroup notificationChannelGroup =
                new NotificationChannelGroup(NOTIFICATION_CHANNEL_GROUP_ID, name);
        // The group is registered before any channel that names it with setGroup.
        manager.createNotificationChannelGroup(notificationChannelGroup);

        name = context
                .getString(R.string.label_laser_channel);
        CharSequence description = context
                .getString(R.string.description_laser_channel);

        NotificationChannel laserNotificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_LS_ID,
                name,
                NotificationManager.IMPORTANCE_DEFAULT);
        laserNotificationChannel.setSound(laserUri, new AudioAttributes.Builder().setContentType
                        (AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        laserNotificationChannel.setDescription(description.toString());
        laserNotificationChannel.setGroup(NOTIFICATION_CHANNEL_GROUP_ID);

        name = context
                .getString(R.string.label_ka_channel);
        description = context
                .getString(R.string.notifications_channel_description_ka_band);

        NotificationChannel kaNotificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_KA_ID,
                name,
                NotificationManager.IMPORTANCE_DEFAULT);
        kaNotificationChannel.setSound(kaUri, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        kaNotificationChannel.setDescription(description.toString());
        kaNotificationChannel.setGroup(NOTIFICATION_CHANNEL_GROUP_ID);

        name = context
                .getString(R.string.label_k_channel);
        description = context
                .getString(R.string.notifications_channel_description_k_band);

        NotificationChannel kNotificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_K_ID,
                name,
                NotificationManager.IMPORTANCE_DEFAULT);
        kNotificationChannel.setSound(kUri, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        kNotificationChannel.setDescription(description.toString());
        kNotificationChannel.setGroup(NOTIFICATION_CHANNEL_GROUP_ID);

        name = context
                .getString(R.string.label_x_channel);
        description = context
                .getString(R.string.notifications_channel_description_x_band);

        NotificationChannel xNotificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_X_ID,
                name,
                NotificationManager.IMPORTANCE_DEFAULT);
        xNotificationChannel.setSound(xUri, new AudioAttributes.Builder().setContentType
                        (AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        xNotificationChannel.setDescription(description.toString());
        xNotificationChannel.setGroup(NOTIFICATION_CHANNEL_GROUP_ID);

        name = context
                .getString(R.string.label_ku_channel);
        description = context
                .getString(R.string.notifications_channel_description_ku_band);

        // The status channel is already registered, so its variable is reused for the Ku channel.
        notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_KU_ID,
                name,
                NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setSound(kuUri, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        notificationChannel.setDescription(description.toString());
        notificationChannel.setGroup(NOTIFICATION_CHANNEL_GROUP_ID);

        // The alert channels are registered only now, after all their settings are set, because
        // changes made to a channel object after registration are not applied.
        manager.createNotificationChannel(notificationChannel);
        manager.createNotificationChannel(xNotificationChannel);
        manager.createNotificationChannel(kNotificationChannel);
        manager.createNotificationChannel(kaNotificationChannel);
        manager.createNotificationChannel(laserNotificationChannel);

    }

    @Override
    public void onConnectionStateChanged(ConnectionState state, boolean shutdown) {
        // Any new state cancels a pending reconnect timeout; for example, Connecting after
        // ConnectionLost keeps the service alive.
        handler.removeCallbacksAndMessages(null);
        if (state == ConnectionState.ConnectionLost || state == ConnectionState.ConnectionFailed) {
            int messageResId = state == ConnectionState.ConnectionLost ? R.string.label_connection_lost :
                    R.string.label_error_initializing_v1;
            Notification notification = newServiceNotificationBuilder(
                    this,
                    NOTIFICATION_CHANNEL_ID,
                    0,
                    getString(R.string.app_name),
                    getString(messageResId),
                    createAction(this, 0, getString(R.string.reconnect_v1), ACTION_RECONNECT),
                    createAction(this, 0, getString(R.string.stop), ACTION_SHUTDOWN)
            ).build();
    
            notificationManager.notify(NOTIFICATION_ID, notification);
    
            // If no other state arrives within 60000 ms (60 seconds), onReconnectTimeout stops the
            // service.
            handler.postDelayed(this::onReconnectTimeout, 60000);
        } else if (state == ConnectionState.Connecting) {
            Notification notification = newServiceNotificationBuilder(
                    this,
                    NOTIFICATION_CHANNEL_ID,
                    0,
                    getString(R.string.app_name),
                    getString(R.string.label_connecting_to_v1),
                    createAction(this, 0, getString(R.string.stop), ACTION_SHUTDOWN)
            ).build();
            notificationManager.notify(NOTIFICATION_ID, notification);
        } else if (state == ConnectionState.Connected) {
            Notification notification = newServiceNotificationBuilder(
                    this,
                    NOTIFICATION_CHANNEL_ID,
                    0,
                    getString(R.string.app_name),
                    getString(R.string.v1_connected),
                    createAction(this, 0, getString(R.string.stop), ACTION_SHUTDOWN)
            ).build();
            notificationManager.notify(NOTIFICATION_ID, notification);
        } else if (state == ConnectionState.Disconnected) {
            onDisconnected();
        }
    }

    @Override
    public void onDisconnected() {
        // A disconnect shows only the Stop button, while lost or failed connections also offer a
        // reconnect button.
        Notification notification = newServiceNotificationBuilder(
                this,
                NOTIFICATION_CHANNEL_ID,
                0,
                getString(R.string.app_name),
                getString(R.string.label_disconnected),
                createAction(this, 0, getString(R.string.stop), ACTION_SHUTDOWN)
        ).build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    public final void onReconnectTimeout() {
        shutdown();
    }

    @Override
    public void onNameChanged(String name) {

        // Once the device has a name, the status notification offers Stop plus a button that
        // broadcasts ACTION_READ_PROFILE.
        Notification notification = newServiceNotificationBuilder(
                this,
                NOTIFICATION_CHANNEL_ID,
                0,
                getString(R.string.app_name),
                getString(R.string.v1_connected_and_ready),
                createAction(this, 0, getString(R.string.stop), ACTION_SHUTDOWN),
                createAction(
                        this,
                        0,
                        getString(R.string.read_v1),
                        ACTION_READ_PROFILE)
        ).build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    @Override
    public void onProfileLoaded(Profile profile) {
        // Loaded and changed profiles both refresh the status text from the controller.
        Notification notification = newServiceNotificationBuilder(this, NOTIFICATION_CHANNEL_ID, 0,
                getString(R.string.app_name),
                controller.getStatusText(), createAction(this, 0, getString(R.string.stop), ACTION_SHUTDOWN)).build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    @Override
    public void onProfileChanged(Profile profile) {
        Notification notification = newServiceNotificationBuilder(this, NOTIFICATION_CHANNEL_ID, 0,
                getString(R.string.app_name),
                controller.getStatusText(), createAction(this, 0, getString(R.string.stop), ACTION_SHUTDOWN)).build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    @Override
    public void onDeviceListChanged(DeviceScanner state) {
        // The boxes come from the current profile and are checked against each alert in the loop.
        FrequencyBandAlerts profileBoxes = controller.getCurrentProfile().getCustomBoxes();
        List<AlertSource> alerts = state.getAlertList();
        for (int ialert = 0; ialert < alerts.size(); ++ialert) {
            AlertSource alert = alerts.get(ialert);
            if (alert.isExcluded() || !alert.isValid()) {
                continue;
            }
            DebugLog.logDebug("V1cBackgroundService", String.format("Received alert on frequency %.3f -- Is Priority Alert: %s", alert.getFrequency() / 1000.0, alert.isPriority()));
            if (alert.isNotified()) {
                //already displayed
                continue;
            }
            // Each alert is flagged the first time it reaches this point, before band filtering,
            // so an alert filtered out now is never reconsidered on later list updates.
            alert.setNotified(true);
            Band band = alert.getBand();
            Band boxBand = Band.Invalid;
            String band_label = band.toString();
            // Laser entries post nothing here (laser is announced from the status), and the band
            // settings know no laser entry.
            if (band == Band.Laser || !alertFilter.getAlertByBand(band_label)) {
                continue;
            } else if (matchesPriorityFilter(alert, profileBoxes)) {
                // A match records the alert's own band as boxBand, which makes the alert text say
                // "In".
                boxBand = band;
            }
            // With in-box-only set for the band, alerts outside every enabled box are dropped. A K
            // alert whose frequency no enabled K box contains posts nothing, while a matching one
            // posts with "In".
            if (alertFilter.getInBoxByBand(band_label) && boxBand == Band.Invalid)
                continue;
            Direction direction = alert.getDirection();
            // The channel for the alert's direction is remapped through the controller's
            // preferences before buildAlertText turns it into a band label.
            int bits = preferences.remapChannel(alert.getChannel(direction));
            notifyBand(band, buildAlertText(direction, bits, band_label, boxBand));
        }
    }

    @Override
    public void onStatusChanged(DeviceStatus status) {
        // Laser notifications come only from status updates, and only when enabled in the band
        // settings.
        if (alertFilter.getNotifyOnLaserAlert()) {
            // For example, an alerting status followed by three non-alerting ones clears the latch
            // on the third, so the next alerting status posts again. Alerting again after only two
            // misses posts nothing and resets the count.
            if (status.isAlerting()) {
                laserMissCount = 0;
                if (!laserAlertActive) {
                    laserAlertActive = true;
                    String alertText = getString(R.string.alert_long, describeAlertState(this, status));
                    notifyLaser(alertText);
                }
            } else if (controller.isDemoActive()) {
                // In demo mode, a single non-alerting status is enough to clear the latch.
                laserAlertActive = false;
            } else if (++laserMissCount == 3) {
                // laserMissCount keeps rising past 3 without effect until the next alerting status
                // sets it back to 0.
                laserAlertActive = false;
            }
        }
    }

    public final void notifyLaser(CharSequence text) {
        // The pre-increments give the first laser alert the number 1 and the first alert id 1; ids
        // are shared with band alerts.
        Notification notification = buildAlertNotification(laserSound, NOTIFICATION_CHANNEL_LS_ID, text, ++laserAlertCount);
        notifyAlert(++notificationIdSeq, notification);
    }

    public final void notifyBand(Band band, String text) {
        // Only X, Ku, K and Ka post; any other band falls through the switch and posts nothing.
        switch (band) {
            case X:
                xAlertCount = ++xAlertCount;
                notifyAlert(++notificationIdSeq, buildAlertNotification(xSound, NOTIFICATION_CHANNEL_X_ID, text, xAlertCount));
                break;
            case Ku:
                kuAlertCount = ++kuAlertCount;
                notifyAlert(++notificationIdSeq, buildAlertNotification(kuSound, NOTIFICATION_CHANNEL_KU_ID, text, kuAlertCount));
                break;
            case K:
                kAlertCount = ++kAlertCount;
                notifyAlert(++notificationIdSeq, buildAlertNotification(kSound, NOTIFICATION_CHANNEL_K_ID, text, kAlertCount));
                break;
            case Ka:
                kaAlertCount = ++kaAlertCount;
                notifyAlert(++notificationIdSeq, buildAlertNotification(kaSound, NOTIFICATION_CHANNEL_KA_ID, text, kaAlertCount));
                break;
        }
    }

    /**
     * With notificationMode 0, the count is 1 after one alert, so the next alert first cancels
     * everything and at most one alert notification stays visible. With notificationMode 2, the
     * fourth alert clears the first three.
     */
    public final void resetAlertCounters() {
        if (notificationCount > notificationMode) {
            kAlertCount = kaAlertCount = kuAlertCount = xAlertCount = laserAlertCount = 0;
            notificationCount = notificationIdSeq = 0;
            notificationManager.cancelAll();
        }
    }

    /**
     * Alert notifications can be swiped away, unlike the status notification, and show
     * numberContent as their count.
     */
    public final Notification buildAlertNotification(Uri sound,
                                                      String channelId,
                                                      CharSequence text,
                                                      int numberContent) {
        return new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(activityPendingIntent(this, HomeValentineActivity.class))
                .setContentText(text)
                .setTicker(text)
                .setNumber(numberContent)
                .setDefaults(4)
                .setSound(sound)
                .setOngoing(false).build();
    }
    /**
     * The caller has already taken the id and count before the reset runs, so the alert that
     * triggers a reset is posted with its pre-reset id and becomes the first alert counted
     * afterwards. With notificationMode 2, the fourth alert gets id 4, the reset clears the
     * others, id 4 is posted with a count of 1, and the fifth alert gets id 1.
     */
    public final void notifyAlert(int id, Notification notification) {
        resetAlertCounters();
        notificationManager.notify(id, notification);
        ++notificationCount;
    }

    /**
     * The controller's setSuppressed(true) comes first; then the foreground status notification is
     * removed, all notifications are cancelled and stopSelf leads to onDestroy.
     */
    public void shutdown() {
        controller.setSuppressed(true);
        stopForeground(true);
        notificationManager.cancelAll();
        stopSelf();
    }

}
