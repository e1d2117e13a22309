/*
 * Manages one connection to a stored Bluetooth detector and falls back to demo playback when
 * Bluetooth is unsupported, no device is stored or permissions are missing. Status, alert and
 * device-list callbacks from the current Link are relayed to registered Listener objects on the
 * main thread. When a connection reports Connected, initializeClient asks for the firmware
 * version, then the serial number and the profile user bytes. The read profile is matched against
 * saved profiles and applied, while the serial number drives upgrade lookups whose results go into
 * upgradeResults and are announced by local broadcasts. The stored device address and type live in
 * default shared preferences, and the chosen profile name and last upgrade-check time live in a
 * private preferences file.
 */
package com.talvero.controllers;

import com.talvero.R;
import app.alerts.ExtendedPayload;
import app.alerts3.AlertProfile;
import app.alerts3.AlertSettings;
import app.alerts3.DeviceScanner;
import app.alerts3.EsavvySettings;
import app.alerts3.FrequencyBandAlerts;
import app.alertdata.ByteField;
import app.callbacks.Connection;
import app.callbacks.ConnectionListener;
import app.device.Link;
import app.flags.PromoDialogFragment;
import app.io.AssetCache;
import app.io.AssetLoadTask;
import app.io.DebugLog;
import app.io.RadarUtils;
import app.io.V1Controller;
import app.radar.model.Band;
import app.radar.model.DeviceFlags;
import app.upgrade.Device;
import app.upgrade.EfrUpgradeAvailable;
import app.upgrade.UpgradeAvailable;
import app.upgrade.UpgradeManager;
import app.upgrade.UpgradeStatus;
import app.upgrade.UpgradeUtils;
import app.upgrade.VrError;
import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import androidx.annotation.NonNull;
import app.listeners.ConfigCallbacks;
import app.listeners.ConnectionCallbacks;
import app.listeners.ResultCallback;
import app.slots.CodeSlot;
import device.DeviceModel;
import app.logic.LogicMode;
import app.message.DeviceMessage;
import app.status.DeviceStatus;
import app.profile.Profile;
import app.radar.model.ProfileData;
import util.DeviceInfo;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.content.ContextCompat;
import app.bluetooth.BluetoothSupport;
import app.bluetooth.ConnectionStateListener;
import app.bluetooth.ConnectionState;
import app.bluetooth.ConnectionType;
import com.talvero.services.V1cBackgroundService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The class implements the connection callback interfaces itself, so createConnection can register
 * this one object as the state, data and config listener of every Link it builds.
 */
public class DeviceManager implements ConnectionStateListener, ConnectionCallbacks, ConnectionListener, ConfigCallbacks {
  /**
   * Broadcast with the target serial and a formatted upgrade name. It is sent when a required
   * upgrade for the connected serial is first saved as a recovery upgrade, or when a saved
   * recovery upgrade is reloaded after a serial read.
   */
  public static final String ACTION_RECOVERY_AVAILABLE = "com.talvero.controllers.ACTION_RECOVERY_AVAILABLE";
  /**
   * Broadcast from onProfileRead after the upgrade settings' enabled flag has been switched off
   * and saved because the detector reported a connected unit.
   */
  public static final String ACTION_ESAVVY_DISABLED_PHYSICAL_CONNECTED = "com.talvero.controllers.ACTION_ESAVVY_DISABLED_PHYSICAL_CONNECTED";
  /**
   * Broadcast with a stored file name when the newly read serial already has an upgrade preference
   * saved.
   */
  public static final String ACTION_UPGRADE_INCOMPLETE_AVAILABLE = "com.talvero.controllers.ACTION_UPGRADE_INCOMPLETE_AVAILABLE";

  // Preference key for saving the address of a stored V1 device.
  private static final String STORED_VR_BTDEVICE_ADDRESS = "STORED_VR_BTDEVICE_ADDRESS";

  // Preference key for saving the connection type of the stored V1 device.
  private static final String STORED_VR_BTDEVICE_TYPE     = "STORED_VR_BTDEVICE_TYPE";
  /**
   * Set lazily by getInstance under the class lock. Instances made by createDetached are never
   * stored here.
   */
  public static DeviceManager instance;

  // device store and state

  public        BluetoothDevice    device = null;
  public  final Context            appContext;
  /**
   * Listeners are called in registration order. addListener and attachListener skip duplicates.
   * The notify methods walk this list directly only when already on the main looper; otherwise
   * they post the walk to mainHandler.
   */
  public        ArrayList<Listener> listeners = new ArrayList<>(4);
  /**
   * Bound to the main looper. resetAndClearProfile, startConnection and onRetryTimeout remove
   * every pending callback on it, which also drops queued status, device-list and retry posts.
   */
  public        Handler             mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Holds the current alert list. resetFlags clears it, handleStatus clears it when status turns
   * running, and onDeviceListUpdated refreshes it from each batch.
   */
  public         DeviceScanner         deviceScanner;
  /**
   * Built only when the profile read reports passive support. It is null otherwise and after
   * resetFlags.
   */
  public         ProfileData           profileData;
  /**
   * Null only in the detached instance.
   */
  public  final  UpgradeManager        upgradeService;
  // broadcast manager
  public        LocalBroadcastManager   broadcastManager;
  // Serial Number of the connected device
  public        String              serialNumber;

  /**
   * Maps a serial number to its latest positive upgrade result. Writers synchronize on the map
   * itself.
   */
  public        Map<String, UpgradeStatus> upgradeResults = new HashMap<>();
  /**
   * Guarded by its own monitor in setExtra and getExtras.
   */
  public        Map<String, String> extras = new HashMap<>();
  /**
   * Shared factory profile object. getSettingsProfile refreshes it in place and returns the same
   * instance, so applyProfile and createDefaultProfile work on clones of it.
   */
  public        Profile             defaultProfile;
  /**
   * True from the start of a full read in initializeClient until onProfileRead, a version error, a
   * search, or closeProfileReader clears it. isProfileLoading reports it.
   */
  public        boolean             readingProfile;
  /**
   * Set when a read profile matched a saved one. handleStatus uses it to choose between restarting
   * client initialization and only re-announcing the version.
   */
  public        boolean             profileApplied;
  /**
   * Edge flag for handleStatus. It stays true while statuses arrive over a demo link, so the first
   * status from a real link after demo is noticed once.
   */
  public        boolean             wasConnected;
  /**
   * Always replaced by a clone, in init and in applyProfile, so outside edits to the applied
   * profile object do not reach it.
   */
  public        Profile             currentProfile;
  /**
   * Device profile that matched nothing saved. While it is non-null, isProfileReady is false and
   * getStatusText reports the pending state.
   */
  public        Profile             pendingProfile;
  /**
   * Loaded in init. Its enabled flag decides whether speedProvider is created and whether
   * updateNotification may turn speed tracking on.
   */
  public EsavvySettings upgradeSettings;
  /**
   * A private copy. Its background-mode flag decides whether detachListener starts the foreground
   * service and whether updateServiceSettings stops it.
   */
  public AlertSettings serviceSettings;
  /**
   * Set by markUpgradesChecked and cleared when handleUpgradeList starts a new check. While it is
   * set, hasUpgradeAvailable reports false.
   */
  public boolean upgradeCheckSkipped  = false;

  /**
   * Read only by updateNotification, as one of its conditions for switching speedProvider to mode
   * 1.
   */
  public boolean needsReconnect       = false;
  /**
   * Milliseconds. Each device batch and each status re-request refresh it. resetFlags zeroes it,
   * so the next non-demo status triggers a status request.
   */
  public long    lastStatusTime = 0;

  /**
   * Supplies the network and main-thread executors that the constructor hands to UpgradeManager.
   */
  public final AssetCache                   assetCache;
  /**
   * True when Bluetooth is unsupported or the instance is detached. In that case every connection
   * becomes Demo and storeAndSetDevice stores nothing.
   */
  public final boolean demoMode;
  /**
   * Last logic mode taken from a status. Unknown values from status never overwrite it.
   */
  public        LogicMode          bogeyMode = LogicMode.Unknown;
  /**
   * Current link. createConnection swaps it out only when the requested type differs from its own.
   */
  public        Link                         connection;
  public        ProfileRegistry              profileStore;
  public        AlertController           upgradeChecker;
  public        int                          retryCount     = -1;
  /**
   * Created only while the upgrade settings are enabled, so every use checks it for null first.
   */
  public        SpeedProvider speedProvider;
  /**
   * Demo asset loader. resetAndClearProfile cancels it, and so does connectFallback before
   * starting a new one.
   */
  public        AsyncTask                    assetTask;
  /**
   * At most one reader is active: readProfile cancels the previous one and closeProfileReader
   * cancels and drops it.
   */
  public        V1ProfileReader              profileReader;
  /**
   * Set by the asset task. Once it is set, connectFallback restarts the demo from this name
   * instead of loading the assets again.
   */
  public        String                       assetName;

  /**
   * Set by completeSync when packets are processed, and cleared by resetFlags and by an empty
   * device list. isIdle reads it under the instance monitor.
   */
  public volatile boolean busy;
  public boolean pendingUpgrade;
  /**
   * alertsEnabled, detecting, muted and hasData mirror the last handled status. resetFlags sets
   * them all to false except muted, which becomes true.
   */
  public boolean alertsEnabled;
  public boolean detecting;
  public boolean wasRunning;
  public boolean muted;
  public boolean hasData;
  public boolean detectionEnabled;
  /**
   * While true, isAlertEnabled returns false. It is cleared when the last listener leaves without
   * the background service being started.
   */
  public boolean upgradeBlocked;

  public DeviceStatus lastStatus;
  public ConnectionType connectionType = ConnectionType.Demo;
  /**
   * Set only by a ConnectionLost state and cleared by nearly every reset path. getStatusText
   * checks it before the connecting and connected states.
   */
  public boolean         connectionLost;
  /**
   * While true, detachListener will not start the background service. startConnection,
   * resetAndClearProfile and attachListener clear it.
   */
  public boolean         uiSuppressed;

  // Name reported by the connected device.
  public String  deviceName;

  /**
   * Detached constructor: init is skipped, so the connection, scanner, profiles and settings all
   * stay null while the listener list and handler exist.
   */
  public DeviceManager() {
    this.demoMode = true;
    this.appContext = null;
    this.upgradeService = null;
    this.assetCache = null;
  }

  /**
   * appContext, profileStore and assetCache must be set before init runs, because init reads
   * preferences through appContext.
   */
  public DeviceManager(Context context) {
    this.demoMode = !BluetoothSupport.isSupported(context);
    this.appContext = context.getApplicationContext();
    this.profileStore = ProfileRegistry.getInstance(context);
    this.assetCache = new AssetCache();
    this.upgradeService = new UpgradeManager(context, this.assetCache.getNetworkIO(), this.assetCache.getMainThread());
    init(this.appContext);
  }

  public static DeviceManager createDetached() {
    return new DeviceManager();
  }

  public static BluetoothDevice getStoredDevice(@NonNull Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    String            addr  = prefs.getString(STORED_VR_BTDEVICE_ADDRESS, null);
    // Returns null when no address is stored or it is empty; otherwise the default adapter
    // resolves the address to a remote device.
    return addr == null || addr.isEmpty() ? null : BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr);
  }

  /**
   * Returns Demo without touching preferences when the phone has no Bluetooth adapter. With
   * nothing stored, getInt falls back to Invalid's ordinal, the stored address is removed and
   * Invalid is returned.
   */
  @NonNull
  public static ConnectionType getStoredDeviceType(@NonNull Context context) {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter == null) {
      return ConnectionType.Demo;
    }

    Context context2 = context.getApplicationContext();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context2);
    ConnectionType t  = ConnectionType.Invalid;
    // The stored value is an enum ordinal, so reordering the ConnectionType constants changes
    // which type saved values map back to.
    t = ConnectionType.values()[prefs.getInt(STORED_VR_BTDEVICE_TYPE, t.ordinal())];
    if (t == ConnectionType.Invalid) {
      SharedPreferences.Editor editor = prefs.edit();
      // In SharedPreferences, putting a null string removes the key, so an invalid type also drops
      // the stored address.
      editor.putString(STORED_VR_BTDEVICE_ADDRESS, null).apply();
      editor.apply();
    }
    return t;
  }

  /**
   * The first caller's context builds the singleton; later calls ignore their context.
   */
  public static DeviceManager getInstance(Context context) {
    synchronized (DeviceManager.class) {
      if (instance == null) {
        DeviceManager.instance = new DeviceManager(context);
      }
      return instance;
    }
  }

  /**
   * Returns true right away when the phone has no Bluetooth adapter. A stored device needs both an
   * address and a type other than Invalid; otherwise the address is removed.
   */
  public static boolean hasStoredDevice(@NonNull Context context) {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter == null) {
      return true;
    }
    Context context2 = context.getApplicationContext();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context2);
    String address = prefs.getString(STORED_VR_BTDEVICE_ADDRESS, null);
    ConnectionType t = ConnectionType.Invalid;
    t = ConnectionType.values()[prefs.getInt(STORED_VR_BTDEVICE_TYPE, t.ordinal())];
    if (address != null && t != ConnectionType.Invalid) {
      return true;
    } else {
      // This reassignment only affects the final expression. With no stored address the method
      // returns false. With an address but an Invalid type, t becomes SPP, so the method returns
      // true even though the address was just removed.
      t = ConnectionType.SPP;
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(STORED_VR_BTDEVICE_ADDRESS, null).apply();
      editor.apply();
    }

    return address != null && t != ConnectionType.Invalid;
  }

  /**
   * A null device is ignored. Otherwise the address and the type ordinal are written in one apply,
   * so getStoredDeviceInfo sees them together.
   */
  public static void storeDevice(BluetoothDevice device, ConnectionType type, @NonNull Context context) {
    if (device == null) {
      return;
    }
    Context context2 = context.getApplicationContext();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context2);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(STORED_VR_BTDEVICE_ADDRESS, device.getAddress());
    editor.putInt(STORED_VR_BTDEVICE_TYPE, type.ordinal());
    editor.apply();
  }

  /**
   * On the main looper the listeners are called in place. From any other thread the call is posted
   * to dispatchProfileData, which runs the same loop, so listeners always see it on the main
   * thread.
   */
  private void dispatchProfileChanged(final Profile profile) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      for (int a = 0; a < this.listeners.size(); a++) {
        this.listeners.get(a).onProfileChanged(profile);
      }
    } else {
      this.mainHandler.post(() -> dispatchProfileData(profile));
    }
  }

  /**
   * Copies the firmware version and sweep definitions from the controller into the profile,
   * optionally resets every band alert to active, and picks the logic mode by firmware version. It
   * then writes the device flags into the profile's user bytes for that version.
   */
  public static void loadProfileSettings(V1Controller controller, Profile profile, boolean loadDefaultAlerts) {
    profile.setFirmwareVersion(controller.getFirmwareVersion());
    profile.setCapabilities(controller.getSweepDefinitions());
    if (loadDefaultAlerts) {
      FrequencyBandAlerts.applyAllActive(profile.getBandAlerts(), false);
    }

    if (controller.isVersion41OrLater()) {
      profile.setLogicMode(LogicMode.AdvancedLogic);
    } else {
      profile.setLogicMode(LogicMode.AllBogeysKKa);
    }

    DeviceFlags.writeFlags(profile.getUserBytes(), controller.getFirmwareVersion());
  }

  /**
   * Profile state is reset first. A connected, non-searching link is asked to stop. If the stop
   * answers, onRetryTimeout clears the queue and disconnects. Otherwise the 1500 ms post
   * disconnects. Any other state disconnects at once.
   */
  private void retryConnection() {
    this.resetAndClearProfile();
    boolean retry = this.isConnectedToDevice() && !this.isSearching();
    if (retry) {
      this.connection.requestStop(reason -> onRetryTimeout(reason));
      // This post survives because resetAndClearProfile has already cleared the handler queue
      // before it is added.
      this.mainHandler.postDelayed(() -> reconnectDelayed(), 1500L);
    } else {
      this.connection.disconnect();
    }
  }

  /**
   * Returns null unless both a device and a valid type are stored. The type lookup also removes a
   * stored address whose type is Invalid.
   */
  public static DeviceInfo getStoredDeviceInfo(@NonNull Context context) {
    BluetoothDevice btDevice = getStoredDevice(context);
    if (btDevice != null) {
      ConnectionType t = getStoredDeviceType(context);
      if (t != ConnectionType.Invalid) {
        return new DeviceInfo(btDevice, t);
      }
    }
    return null;
  }

  /**
   * @return name string reported by the connected device.
   */
  public String getDeviceName() {
    return this.deviceName;
  }

  /**
   * Result handler for readProfile. On an error the listeners are told and nothing else changes.
   * Otherwise passive data is captured, the upgrade-settings switch is checked, and the read
   * profile is matched against saved ones and applied.
   */
  public void onProfileRead(Context context, Connection conn, Profile profile, boolean supportsPassive, String error) {
    if (error != null) {
      DebugLog.logDebug("V1Manager_TAG", String.format("Encountered an error while reading a profile. Error => %s", error));
      this.notifyError(error);
      return;
    }

    // profileData.count is read only under supportsPassive, so the null profileData left by the
    // else branch is never dereferenced below.
    if (supportsPassive) {
      this.profileData = new ProfileData(profile.getData());
      this.profileData.load(profile.getData());
      this.profileData.count = profile.getSettings().savvyCount;
    } else {
      this.profileData = null;
    }

    if (this.upgradeSettings.enabled) {
      // A detector reporting a connected SAVVY unit forces this setting off and persists that.
      // Listeners learn of it through ACTION_ESAVVY_DISABLED_PHYSICAL_CONNECTED.
      if (supportsPassive && this.profileData.count > 0) {
        this.upgradeSettings.enabled = false;
        EsavvySettings.save(context, this.upgradeSettings);
        this.applyUpgradeSettings(this.appContext, this.upgradeSettings);
        this.broadcastManager.sendBroadcast(new Intent(ACTION_ESAVVY_DISABLED_PHYSICAL_CONNECTED));
      } else {
        // While the feature stays enabled, this flag lets updateNotification turn speed tracking
        // on.
        this.needsReconnect = true;
      }
    }

    // Load profile from store
    Profile savedProfile = this.findMatchingProfile(context, profile, supportsPassive);

    // The read profile takes the last logic mode seen in status before it is matched or applied.
    profile.setLogicMode(this.getBogeyMode());
    this.readingProfile = false;

    // Set the updated profile
    if (savedProfile != null) {
      // The first argument to saveProfile is false exactly when the matched profile is the default
      // one.
      this.profileApplied = true;
      this.applyProfile(savedProfile);

      if (savedProfile.isDefault()) {
        conn.saveProfile(false, false, null);
      } else {
        conn.saveProfile(true, false, null);
      }

      this.notifyProfileLoaded(savedProfile);
    } else {
      // applyProfile clears pendingProfile, so pendingProfile must be set after it for the
      // unmatched profile to stay pending.
      this.applyProfile(profile);
      this.pendingProfile = profile;
      this.dispatchProfileChanged(profile);
    }
  }

  /**
   * resetFlags runs first for every state, including Connected, so each state change starts from
   * cleared per-connection fields. Listeners hear the state before this manager reacts to it.
   * Client initialization runs only when no listener wants UI.
   */
  @Override
  @SuppressLint("MissingPermission")
  public void onConnectionStateChanged(ConnectionState state, boolean preserveState) {
    this.resetFlags();
    for (int a = 0; a < this.listeners.size(); a++) {
      this.listeners.get(a).onConnectionStateChanged(state, preserveState);
    }
    switch (state) {
      case Connected:
        if (!this.anyListenerUsesUi()) {
          if (preserveState) {
            this.updateNotification();
          } else {
            // A full (non-preserving) connect asks for a fresh status before initializeClient
            // starts the version and profile reads.
            this.connection.requestStatus(null);
          }
          this.initializeClient(preserveState);
        }
        break;
      case Disconnected:
        if (this.speedProvider != null) {
          // Mode 0 is the same mode that updateNotification sets when speed tracking is not
          // wanted.
          this.speedProvider.setMode(0);
        }

        break;
      case ConnectionLost:
        this.connectionLost = true;
        break;
      default:
        break;
    }

    // On a disconnect or a lost connection, the serial is read and cleared under the lock, and a
    // non-empty one is broadcast with the connected flag set to false.
    if (state == ConnectionState.Disconnected || state == ConnectionState.ConnectionLost) {
      String serialNumber;
      synchronized (this) {
        serialNumber = this.getSerialNumber();
        this.serialNumber = null;
      }

      if (serialNumber != null && !serialNumber.isEmpty()) {
        Intent intent = (new Intent("com.talvero.controllers.ACTION_SERIAL_NUMBER_CONNECTED"))
            .putExtra("com.talvero.upgrades.EXTRA_TARGET_SN", serialNumber)
            .putExtra("com.talvero.upgrades.EXTRA_CONNECTED", false);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
      }
    }
  }

  /**
   * The saved name defaults to the factory profile's name set in init. With nothing saved this
   * returns the factory profile, which getProfiles puts first. It returns null when no profile
   * carries the saved name.
   */
  public Profile findSavedProfile(Context context) {
    // Get the last saved profile name out of shared preferences
    SharedPreferences prefs   = context.getSharedPreferences("ValentinePreferences", Context.MODE_PRIVATE);
    String savedProfile = prefs.getString("ProfileName", "Factory Default Profile");
    List<Profile> profiles = this.getProfiles();
    for (int i = 0; i < profiles.size(); i++) {
      Profile p = profiles.get(i);
      if (p.getName().equals(savedProfile)) {
        return p;
      }
    }

    return null;
  }

  /**
   * busy is raised before the callback runs, so the callback already sees isIdle as false. The
   * error is passed on as given.
   */
  public void completeSync(boolean processPackets, ResultCallback callback, String error) {
    if (processPackets) {
      synchronized (this) {
        this.busy = true;
      }
    }
    callback.onResult(error);
  }

  public LogicMode getBogeyMode() {
    return this.bogeyMode;
  }

  /**
   * Second attempt, reached through retryHeaders from onHeadersRead. An error here ends the
   * attempt. Invalid headers register the device with its formatted firmware version and may
   * trigger the EFR check instead.
   */
  public void onSecondHeadersRead(String serialNumber, double firmwaveVersion, CodeSlot[] headers,
      String error) {
    if (error != null) {
      // A second failed read is ignored.
      DebugLog.logDebug("V1Manager_TAG",
          "Received an error while requesting the V1 Gen2's ext. device headers for a second time.");
      return;
    }

    // Four slots are filled. fillValidSlots returning false sends the flow to the fallback path
    // below.
    CodeSlot[] slotValues = new CodeSlot[4];
    if (!UpgradeUtils.fillValidSlots(headers, slotValues)) {
      DebugLog.logDebug("V1Manager_TAG",
          "Received invalid device external device file headers on second read attempt");
      // The version string always uses four decimals and a dot, for example 4.1027 becomes
      // "V4.1027" whatever the phone's locale.
      Device device = new Device(serialNumber, new String[]{String.format(Locale.US, "V%.4f", firmwaveVersion)},
          DeviceModel.VALENTINE_ONE, false);
      UpgradeUtils.addDeviceInfo(this.appContext, device);
      if (this.isUpgradeCheckDue(this.appContext) && UpgradeUtils.isNetworkAvailable(this.appContext)) {
        this.fetchHeaders(this.appContext, device);
      }
      return;
    }

    this.handleUpgradeList(serialNumber, UpgradeUtils.getSlotValues(slotValues));
  }

  /**
   * Stop callback from retryConnection. It removes every queued post, including the delayed
   * reconnectDelayed, so the disconnect below happens only once.
   */
  public void onRetryTimeout(String str) {
    this.mainHandler.removeCallbacksAndMessages(null);
    this.connection.disconnect();
  }

  public Profile getCurrentProfile() {
    return this.currentProfile;
  }

  /**
   * Only disconnects. This is the delayed post from retryConnection, used when the stop callback
   * has not cleared it first.
   */
  public void reconnectDelayed() {
    this.connection.disconnect();
  }

  public ProfileRegistry getProfileStore() {
    return this.profileStore;
  }

  /**
   * Callback of the asset task. Storing the name lets connectFallback restart the demo later
   * without loading the assets again.
   */
  public void setSerialAndConnect(String assetName) {
    this.assetName = assetName;
    this.connection.setDemoFile(assetName);
    this.connection.startDemo(this.assetName, this);
  }

  public ProfileData getProfileData() {
    return this.profileData;
  }

  public void setExtra(String key, String str2) {
    synchronized (this.extras) {
      this.extras.put(key, str2);
    }
  }

  /**
   * Each notify method follows the same rule: on the main looper listeners are called directly,
   * otherwise a matching dispatch method is posted to mainHandler.
   */
  public void notifyScanResults(final DeviceScanner deviceList) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      for (int a = 0; a < this.listeners.size(); a++) {
        this.listeners.get(a).onDeviceListChanged(deviceList);
      }
    } else {
      this.mainHandler.post(() -> dispatchDeviceList(deviceList));
    }
  }

  public void notifyStatus(final DeviceStatus status) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      for (int a = 0; a < this.listeners.size(); a++) {
        this.listeners.get(a).onStatusChanged(status);
      }
    } else {
      this.mainHandler.post(() -> dispatchStatus(status));
    }
  }

  /**
   * Checks run in a fixed order. A searching link shows the demo-mode string and a ready profile
   * shows its name. After that come lost, connecting, not connected, legacy (demo link), reading,
   * pending and generic. For example, a connected demo link that is not searching shows the legacy
   * string.
   */
  public String getStatusText() {
    if (this.isSearching()) {
      return this.appContext.getString(R.string.status_demo_mode);
    } else if (this.isProfileReady()) {
      return this.getCurrentProfile().getName();
    } else {
      return this.connectionLost ? this.appContext.getString(R.string.status_connection_lost) : (
          this.isConnecting() ? this.appContext.getString(R.string.status_connecting) : (
              !this.isConnectedToDevice() ? this.appContext.getString(R.string.status_not_connected) : (
                  this.isDemoActive() ? this.appContext.getString(R.string.status_legacy_mode) : (
                      this.isProfileLoading() ? this.appContext.getString(R.string.status_reading_profile) : (
                          this.hasPendingProfile() ? this.appContext.getString(R.string.status_pending_profile) : this.appContext.getString(R.string.status_generic))))));
    }
  }

  public void notifyBogeyMode(final LogicMode mode) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      for (int a = 0; a < this.listeners.size(); a++) {
        this.listeners.get(a).onBogeyModeChanged(mode);
      }
    } else {
      this.mainHandler.post(() -> dispatchBogeyMode(mode));
    }
  }

  public UpgradeManager getUpgradeService() {
    return this.upgradeService;
  }

  public void notifyProfileLoaded(final Profile profile) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      for (int a = 0; a < this.listeners.size(); a++) {
        this.listeners.get(a).onProfileLoaded(profile);
      }
    } else {
      this.mainHandler.post(() -> dispatchProfileLoaded(profile));
    }
  }

  public void notifyError(final String error) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      for (int a = 0; a < this.listeners.size(); a++) {
        this.listeners.get(a).onError(error);
      }
    } else {
      this.mainHandler.post(() -> dispatchError(error));
    }
  }

  public double getSettingsVersion() {
    return getSettings().getFirmwareVersion();
  }

  public void notifyConnecting() {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      for (int a = 0; a < this.listeners.size(); a++) {
        this.listeners.get(a).onConnecting();
      }
    } else {
      this.mainHandler.post(() -> dispatchConnecting());
    }
  }

  /**
   * Only registers. Unlike attachListener, it neither stops the background service nor starts a
   * connection.
   */
  public void addListener(Listener listener) {
    if (!this.listeners.contains(listener)) {
      this.listeners.add(listener);
    }
  }

  /**
   * Every profile read and default profile in this class goes through this process-wide
   * controller.
   */
  public V1Controller getSettings() {
    return V1Controller.getInstance();
  }

  public void notifyAlert(final ExtendedPayload alert) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      for (int a = 0; a < this.listeners.size(); a++) {
        this.listeners.get(a).onAlert(alert);
      }
    } else {
      this.mainHandler.post(() -> dispatchAlert(alert));
    }
  }

  /**
   * True when the scanner holds any entry or pendingUpgrade is set. updateNotification checks it
   * when batterySaver is on.
   */
  public boolean hasUpgradesPending() {
    return this.deviceScanner.size() > 0 || this.pendingUpgrade;
  }

  public void notifyVersion(final double version) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      for (int a = 0; a < this.listeners.size(); a++) {
        this.listeners.get(a).onVersionChanged(version);
      }
    } else {
      this.mainHandler.post(() -> dispatchVersion(version));
    }
  }

  public void setSuppressed(boolean suppressed) {
    this.uiSuppressed = suppressed;
  }

  /**
   * A new listener stops the background service and raises needsReconnect. It starts a connection
   * only when no registered listener, itself included, is silent and the link is neither connected
   * nor connecting.
   */
  public void attachListener(Listener listener) {
    if (!this.listeners.contains(listener)) {
      this.listeners.add(listener);
    }

    this.uiSuppressed = false;
    this.needsReconnect = true;
    Intent serviceIntent = new Intent(this.appContext, V1cBackgroundService.class);
    this.appContext.stopService(serviceIntent);

    if (this.canStopService() && !this.isConnectedToDevice() && !this.isConnecting()) {
      this.startConnection();
    }
  }

  /**
   * A copy is kept so later edits to the caller's object do not change the stored settings.
   * Turning background mode off stops the service immediately.
   */
  public void updateServiceSettings(Context context, AlertSettings settings) {
    this.serviceSettings = new AlertSettings(settings);
    this.serviceSettings.save(context);
    if (!this.serviceSettings.getBackgroundModeOn()) {
      Intent serviceIntent = new Intent(this.appContext, V1cBackgroundService.class);
      this.appContext.stopService(serviceIntent);
    }
  }

  public boolean hasPendingProfile() {
    return this.pendingProfile != null;
  }

  /**
   * With finishing true, only the removal happens. When the last listener leaves while connected
   * or connecting, not suppressed, not searching and background mode is on, the foreground service
   * takes over and the method returns early. Otherwise the connection is retried.
   */
  public void detachListener(Listener listener, boolean finishing) {
    this.listeners.remove(listener);
    if (finishing) {
      return;
    }

    if (this.listeners.isEmpty()) {
      this.connectionLost = false;
      if ((this.isConnectedToDevice() || this.isConnecting()) && !this.uiSuppressed && !this.isSearching() && this.serviceSettings.getBackgroundModeOn()) {
        this.startBackgroundService();
        return;
      } else {
        this.needsReconnect = false;
        this.retryConnection();
      }
    }

    // This is reached only when the background service was not started, so upgradeBlocked survives
    // a hand-off to the service.
    if (this.listeners.isEmpty()) {
      this.upgradeBlocked = false;
    }

    this.setSuppressed(false);
  }

  /**
   * Ready means a real, non-demo connection with no profile read running and no unmatched profile
   * waiting.
   */
  public boolean isProfileReady() {
    return this.isConnectedToDevice() && !this.isDemoActive() && !this.isProfileLoading() && !this.hasPendingProfile();
  }

  public boolean hasBluetoothDevice() {
    return this.device != null;
  }

  /**
   * Registers the device and broadcasts the list change. When a check is due and the network is
   * up, it clears upgradeCheckSkipped and checks every device that addDeviceInfo returns, not just
   * this one.
   */
  public void handleUpgradeList(String serialNumber, String[] headers) {
    Device newDevice = new Device(serialNumber, headers, DeviceModel.VALENTINE_ONE, false);

    List<Device> devices = UpgradeUtils.addDeviceInfo(this.appContext, newDevice);
    LocalBroadcastManager helper = LocalBroadcastManager.getInstance(this.appContext); Intent intent = new Intent("com.talvero.controllers.ACTION_UPDATED_UPGRADABLE_DEVICES");
    helper.sendBroadcast(intent);

    if (this.isUpgradeCheckDue(this.appContext) && UpgradeUtils.isNetworkAvailable(this.appContext)) {
      this.upgradeCheckSkipped = false;
      this.checkUpgrades(this.appContext, devices);
    }
  }

  public boolean isIdle() {
    synchronized (this) {
      return !this.busy;
    }
  }

  public boolean isDetectionEnabled() {
    return this.detectionEnabled;
  }

  /**
   * No-op on a demo link. With preserveState the detector stays in legacy mode and gets an unnamed
   * default profile; otherwise a full read starts with the version request.
   */
  public void initializeClient(boolean preserveState) {
    if (this.isDemoActive()) {
      return;
    }

    // "Connected" message was received, we're ready to pull all of the connected device's settings.
    final V1Controller settingsV1 = this.getSettings();
    if (preserveState) {
      this.readingProfile = false;
      settingsV1.setLegacyMode(true);
      // The default profile's empty name makes saveProfileName skip it, so the user's saved
      // profile name is kept.
      this.applyProfile(createDefaultProfile());
      this.notifyVersion(settingsV1.getFirmwareVersion());
    } else {
      this.profileApplied = false;
      this.readingProfile = true;
      settingsV1.setLegacyMode(false);
      this.notifyConnecting();
      DebugLog.logDebug("V1Manager_TAG", "Initializing the client from the V1");
      settingsV1.requestVersion(this.connection, (version, error) -> handleDetectedVersion(settingsV1, version, error));
    }
  }

  /**
   * Also clears readingProfile when no reader exists, so callers can use it to end the loading
   * state.
   */
  public void closeProfileReader() {
    if (this.profileReader != null) {
      this.profileReader.cancel();
      this.profileReader = null;
    }

    this.readingProfile = false;
  }

  /**
   * Order matters: the connection type is chosen before the link is built, and defaultProfile is
   * filled before currentProfile clones it. currentProfile must exist before AlertController takes
   * its band alerts.
   */
  public void init(Context context) {
    if (this.demoMode) {
      this.connectionType = ConnectionType.Demo;
    } else {
      DeviceInfo info = getStoredDeviceInfo(context);
      if (info == null) {
        this.connectionType = ConnectionType.Demo;
      } else {
        this.connectionType = info.type;
        this.device = info.device;
      }
    }

    this.connection = this.createConnection(this.connectionType, null);
    this.readingProfile = false;
    this.broadcastManager = LocalBroadcastManager.getInstance(context);

    // Init profiles.
    V1Controller settingsV1 = this.getSettings();
    // Factory defaults
    this.defaultProfile = new Profile();
    this.defaultProfile.setName("Factory Default Profile");
    loadProfileSettings(settingsV1, this.defaultProfile, true);
    // Current Profile (Unknown)
    this.currentProfile = new Profile(this.defaultProfile);
    this.currentProfile.setName("Unknown Profile");
    this.pendingProfile = null;
    this.profileData = new ProfileData();
    // Device list
    this.deviceScanner = new DeviceScanner(true, settingsV1);
    this.upgradeSettings = EsavvySettings.load(context);
    if (this.upgradeSettings.enabled) {
      // The speed provider exists only when the feature is enabled at start-up;
      // applyUpgradeSettings creates it later if needed.
      this.speedProvider = SpeedProvider.create(context);
    }

    this.serviceSettings = AlertSettings.readPreferences(this.appContext);
    this.upgradeChecker = new AlertController(this.upgradeSettings, this, this.currentProfile.getBandAlerts());
  }

  /**
   * The delayed call re-initializes the client only if the link is still connected when it fires.
   */
  public void scheduleRetry(long delayMs) {
    this.mainHandler.postDelayed(() -> reconnectIfConnected(), delayMs);
  }

  /**
   * Compares only the rounded firmware versions of the controller and the profile. A null profile
   * never matches.
   */
  public boolean matchesBogeyMode(Profile profile) {
    return profile != null && V1Controller.roundVersion(this.getSettings().getFirmwareVersion()) == V1Controller.roundVersion(profile.getFirmwareVersion());
  }

  /**
   * Cancels any earlier reader before starting, so only the newest read reaches onProfileRead.
   */
  public void readProfile(Context context, Connection conn, V1Controller controller) {
    if (this.profileReader != null) {
      this.profileReader.cancel();
    }

    DebugLog.logDebug("V1Manager_TAG", "Reading profile data");
    this.profileReader = new V1ProfileReader();
    this.profileReader.readUserBytes(context, controller.getFirmwareVersion(), conn, (profile, supportsPassive, error) -> {
      onProfileRead(context, conn, profile, supportsPassive, error);
    });
  }

  /**
   * Only devices with firmware 4.1 or later and no stored upgrade preference are checked. The
   * counter is shared by all callbacks. For example, with three pending devices the check time is
   * saved when the third successful answer arrives. An empty pending list never saves it.
   */
  public void checkUpgrades(final Context context, List<Device> devices) {
    if (devices == null) {
      return;
    }

    final List<Device> pendingDevices = new ArrayList<>();

    for (Device device : devices) {
      if (device.isVersion4_1OrLater() && !UpgradeUtils.hasPreference(context, device.serialNumber)) {
        pendingDevices.add(device);
      }
    }

    final AtomicInteger remaining2 = new AtomicInteger(0);

    // A saved pending upgrade for each device is resumed before its availability is checked.
    for (Device device : pendingDevices) {
      UpgradeUtils.resumePendingUpgrade(context, this.upgradeService, device.serialNumber, null);
      this.upgradeService.checkUpgradeAvailable(device, (value, error) -> {
        onUpgradeChecked(device, remaining2, pendingDevices, context, (UpgradeAvailable) value, error);
      });
    }
  }

  /**
   * A null connection, as in the detached instance, counts as not connected.
   */
  public boolean isConnectedToDevice() {
    Connection conn = this.connection;
    return conn != null && conn.isConnected();
  }

  public void startSync(boolean processPackets, ResultCallback callback) {
    this.connection.sync(processPackets, error -> completeSync(processPackets, callback, error));
  }

  /**
   * Resets every flag and the controller, then applies a nameless clone of the factory profile.
   * The empty name keeps the saved profile name. It also cancels the asset task and clears all
   * handler posts.
   */
  public void resetAndClearProfile() {
    this.resetFlags();
    this.getSettings().resetToDefaults();
    Profile profile = getSettingsProfile(this.getSettings());
    Profile defaultNullProfile = profile.clone();
    defaultNullProfile.setName("");
    this.applyProfile(defaultNullProfile);

    this.connectionLost = false;
    this.uiSuppressed = false;
    if (this.assetTask != null) {
      this.assetTask.cancel(true);
    }
    this.mainHandler.removeCallbacksAndMessages(null);
  }

  public boolean isConnecting() {
    Connection conn = this.connection;
    return conn != null && conn.isConnecting();
  }

  /**
   * Clears per-connection state. closeProfileReader also ends readingProfile, and muted is set to
   * true rather than false.
   */
  public void resetFlags() {
    this.needsReconnect = false;
    this.lastStatus = null;
    this.deviceScanner.clear();
    this.closeProfileReader();
    this.pendingProfile = null;
    this.profileData = null;
    this.wasRunning = false;
    this.profileApplied = false;
    this.wasConnected = false;
    this.busy = false;
    this.lastStatusTime = 0;
    this.deviceName = null;
    this.pendingUpgrade = false;
    this.alertsEnabled = false;
    this.detecting = false;
    this.muted = true;
    this.hasData = false;
    this.connectionLost = false;
  }

  /**
   * Either profile null gives false. ignoreVisibility is passed straight to Profile.matches.
   */
  public boolean profilesMatch(Profile p1, Profile p2, boolean ignoreVisibility) {
    return p1 != null && p2 != null ? p1.matches(p2, ignoreVisibility) : false;
  }

  public boolean isDataReady() {
    return this.hasData;
  }

  /**
   * The result goes to onSecondHeadersRead, which gives up on errors, so headers are requested at
   * most twice per serial read.
   */
  public void retryHeaders(double firmwareVersion, Link connection, String serial) {
    connection.requestHeaders(DeviceModel.VALENTINE_ONE, (headers, error) -> onSecondHeadersRead(serial, firmwareVersion, headers, error));
  }

  /**
   * Clears lost and suppressed state and all pending posts, and disconnects the current link,
   * which resets the profile. A real device with permissions then connects; otherwise the demo
   * fallback runs.
   */
  @SuppressLint("MissingPermission")
  public void startConnection() {
    this.connectionLost = false;
    this.setSuppressed(false);
    this.mainHandler.removeCallbacksAndMessages(null);
    this.disconnect();

    if (!this.demoMode && this.device != null && RadarUtils.hasRequiredPermissions(this.appContext)) {
      // The existing link is reused when its type already matches; only a type change builds a new
      // one.
      this.connection = createConnection(connectionType, this.connection);
      boolean connected = connection.connect(this.device, connectionType, this);
      if (!connected) {
        // A connect call that returns false is reported to listeners as a failed connection,
        // through the same handler as real state changes.
        onConnectionStateChanged(ConnectionState.ConnectionFailed, false);
      }
    } else {
      this.connectFallback();
    }
  }

  public boolean isSearching() {
    return this.connection.isSearching();
  }

  /**
   * In demo mode storeAndSetDevice stores nothing, so startConnection goes to the demo fallback.
   */
  public void connectTo(BluetoothDevice device, ConnectionType type) {
    this.storeAndSetDevice(device, type);
    this.startConnection();
  }

  public boolean isMuted() {
    return this.muted;
  }

  public void setDetectionEnabled(boolean enabled) {
    this.detectionEnabled = enabled;
  }

  /**
   * Type 103 packets are read as ByteField and their value is always posted as progress, even from
   * the main thread. Type 243 packets go to notifyAlert, and other types are ignored.
   */
  @Override
  public void onPacket(DeviceMessage packet) {
    int type = packet.getType();
    switch (type) {
      case 103: {
        final int status = ((ByteField) packet).getValue();
        this.mainHandler.post(() -> dispatchProgress(status));
        break;
      }
      case 243: {
        notifyAlert((ExtendedPayload) packet);
        break;
      }
    }
  }

  public boolean isConnectionLost() {
    return this.connectionLost;
  }

  public boolean hasAlerts() {
    return this.alertsEnabled;
  }

  /**
   * Null and empty names are skipped. This is what keeps the nameless reset and default profiles
   * from overwriting the saved name.
   */
  public void saveProfileName(Profile profile) {
    if (profile.getName() == null || profile.getName().isEmpty()) {
      return;
    }

    SharedPreferences prefs  = this.appContext.getSharedPreferences("ValentinePreferences", Context.MODE_PRIVATE);
    SharedPreferences.Editor e = prefs.edit();

    e.putString("ProfileName", profile.getName());
    e.apply();
  }

  /**
   * Status always arrives through a post, so handleStatus runs on the main thread in arrival
   * order.
   */
  @Override
  public void onStatus(DeviceStatus status) {
    this.mainHandler.post(() -> handleStatus(status));
  }

  /**
   * Keeps the serial state on the link by passing false to disconnectClient.
   */
  public void disconnect() {
    this.disconnectClient(false);
  }

  public boolean isDemoActive() {
    return this.connection.isDemo();
  }

  /**
   * Marks each alert primary when its frequency range is among the controller's ranges for that
   * band, skipping bands without alerts. The passed profile is changed in place before it is
   * cloned into currentProfile and pushed to the alert controller and scanner.
   */
  public void applyProfile(Profile profile) {
    this.saveProfileName(profile);
    FrequencyBandAlerts alerts = profile.getBandAlerts();
    Band[] bands = alerts.getBands();

    for (Band band : bands) {
      List alertList = alerts.getAlerts(band);
      if (alertList == null) {
        continue;
      }

      List rangeList = V1Controller.getBandRanges(band);
      for (int a = 0; a < alertList.size(); a++) {
        AlertProfile onlyAlert = (AlertProfile) alertList.get(a);
        onlyAlert.primary = rangeList.contains(onlyAlert.frequencyRange);
      }
    }

    this.profileStore.addRecentProfile(this.appContext, profile);
    this.currentProfile = profile.clone();
    this.upgradeChecker.loadSettings(this.currentProfile.getBandAlerts());
    this.deviceScanner.setRecycling(this.currentProfile.isAlertPersistence());
    this.pendingProfile = null;
  }

  /**
   * Batches are posted, so scanner updates happen on the main thread.
   */
  @Override
  public void onBatch(List devices) {
    this.mainHandler.post(() -> onDeviceListUpdated(devices));
  }

  /**
   * Profile state is reset even when the link is idle. shutdown is only called on a connected or
   * connecting link.
   */
  public void disconnectClient(boolean resetSerial) {
    this.resetAndClearProfile();
    if (this.connection.isConnected() || this.connection.isConnecting()) {
      this.connection.shutdown(resetSerial);
    }
  }

  public boolean isAutoMute() {
    return this.speedProvider == null ? false : this.speedProvider.isAvailable();
  }

  public void setUpgradeBlocked(boolean blocked) {
    this.upgradeBlocked = blocked;
  }

  /**
   * The serial argument is ignored; the flag is global.
   */
  public void markUpgradesChecked(String serial) {
    this.upgradeCheckSkipped = true;
  }

  public boolean isProfileLoading() {
    return this.readingProfile;
  }

  /**
   * Unlike the other events, listeners are called on the calling thread.
   */
  @Override
  public void onDeviceNameChanged(String name) {
    this.deviceName = name;
    for (int a = 0; a < this.listeners.size(); a++) {
      this.listeners.get(a).onNameChanged(name);
    }
  }

  /**
   * Starts the EFR upgrade check; the result reaches onEfrUpgradeChecked.
   */
  public void fetchHeaders(Context context, Device device) {
    this.upgradeService.checkEfrUpgradeAvailable(device, (value, error) -> {
      onEfrUpgradeChecked(device, context, (EfrUpgradeAvailable) value, error);
    });
  }

  public boolean hasProfileData() {
    return this.profileData != null;
  }

  /**
   * Does nothing in demo mode. Otherwise it updates memory and preferences together, so the next
   * launch reconnects to the same device.
   */
  public void storeAndSetDevice(BluetoothDevice btDevice, ConnectionType type) {
    if (!this.demoMode) {
      this.device = btDevice;
      this.connectionType = type;
      storeDevice(btDevice, type, this.appContext);
    }
  }

  /**
   * Demo mode and Invalid both become Demo. A link of the same type is returned unchanged.
   * Otherwise the old link's state listener is detached before it is released, so it stops
   * reporting here, and a new auto-connecting link is built.
   */
  public Link createConnection(ConnectionType type, Link mConnection) {
    if (this.demoMode || type == ConnectionType.Invalid) {
      type = ConnectionType.Demo;
    }

    if (mConnection != null && mConnection.getConnectionType() == type) {
      return mConnection;
    }
    if (mConnection != null) {
      mConnection.setStateListener(null);
      mConnection.release();
    }

    mConnection = Link.create(this.appContext, this, type, 10000L);
    mConnection.setAutoConnect(true);
    mConnection.setDataListener(this);
    mConnection.setConfigListener(this);
    return mConnection;
  }

  public boolean isLocationRequired() {
    return this.speedProvider == null ? false : this.speedProvider.isProviderEnabled();
  }

  /**
   * False when any listener is silent. With no listeners it returns true.
   */
  public boolean canStopService() {
    for (int i = 0; i < this.listeners.size(); i++) {
      Listener listener = this.listeners.get(i);
      if (listener.isSilent()) {
        return false;
      }
    }

    return true;
  }

  /**
   * The profile with the saved name is tried first, then the factory profile, then stored profiles
   * in order; the first match wins. The factory entry is the shared defaultProfile instance.
   */
  public Profile findMatchingProfile(Context context, Profile device, boolean supportsPassive) {
    Profile match1 = this.findSavedProfile(context);
    if (this.profilesMatch(match1, device, supportsPassive)) {
      return match1;
    }

    List<Profile> profiles = new ArrayList<>();
    profiles.add(getSettingsProfile(this.getSettings()));
    profiles.addAll(this.profileStore.getProfiles());

    for (int i = 0; i < profiles.size(); i++) {
      Profile profile = profiles.get(i);
      if (this.profilesMatch(profile, device, supportsPassive)) {
        return profile;
      }
    }

    return null;
  }

  /**
   * An empty map or an unknown serial gives false.
   */
  public boolean hasUpgradeFor(@NonNull String serialNumber) {
    synchronized (this.upgradeResults) {
      if (!this.upgradeResults.isEmpty()) {
        UpgradeStatus results = this.upgradeResults.get(serialNumber);
        return results != null && results.isUpgradeAvailable();
      }
      return false;
    }
  }

  /**
   * Only applies when check-on-launch is on. The default time of 0 is never today, so a first
   * check is always due.
   */
  public boolean isUpgradeCheckDue(Context context) {
    if (UpgradeUtils.isUpgradeCheckOnLaunch(context)) {
      SharedPreferences prefs = context.getSharedPreferences("ValentinePreferences", Context.MODE_PRIVATE);
      return !DateUtils.isToday(prefs.getLong("SHARED_PREF_UPGRADE_CHECK_TIME_KEY", 0L));
    } else {
      return false;
    }
  }

  /**
   * String.equals matches only String arguments, so a CharSequence that is not a String never
   * matches.
   */
  public Profile getProfileByName(CharSequence name) {
    List<Profile> profiles = this.getProfiles();
    for (int i = 0; i < profiles.size(); i++) {
      if (profiles.get(i).getName().equals(name)) {
        return profiles.get(i);
      }
    }

    return null;
  }

  /**
   * Stops at the first listener that wants UI.
   */
  public boolean anyListenerUsesUi() {
    boolean uiVisible = false;
    for (int a = 0; a < this.listeners.size(); a++) {
      if (this.listeners.get(a).wantsUi()) {
        uiVisible = true;
        break;
      }
    }

    return uiVisible;
  }

  /**
   * Reports false unless a real, non-searching link is connected and no check was skipped since
   * the last run.
   */
  public boolean hasUpgradeAvailable(@NonNull String serialNumber) {
    if (this.isConnectedToDevice() && !this.isSearching()) {
      synchronized (this.upgradeResults) {
        return !this.upgradeCheckSkipped && this.hasUpgradeFor(serialNumber);
      }
    }

    return false;
  }

  /**
   * The first listener that returns true consumes the command, and later listeners are not asked.
   */
  public boolean dispatchCommand(String command) {
    for (int a = 0; a < this.listeners.size(); a++) {
      if (this.listeners.get(a).onCommand(command)) {
        return true;
      }
    }

    return false;
  }

  public DeviceScanner getDeviceList() {
    return this.deviceScanner;
  }

  /**
   * Errors are only logged and do not count toward the shared total, so one failure keeps the
   * check time from being saved in that round.
   */
  public void onUpgradeChecked(final Device device, final AtomicInteger remaining, final List<Device> pendingDevices,
      Context context, UpgradeAvailable upgradeAvailable, VrError error) {
    if (error != null) {
      DebugLog.logDebug("V1Manager_TAG", String.format("Unable to check for available upgrades for SN: %s", device.serialNumber));
      return;
    }

    if (remaining.incrementAndGet() >= pendingDevices.size()) {
      this.saveUpgradeCheckTime(context);
    }

    if (upgradeAvailable.isUpgradeAvailable()) {
      synchronized (this.upgradeResults) {
        this.upgradeResults.put(device.serialNumber, upgradeAvailable);
      }

      // Notify
      if (device.serialNumber.equals(this.getSerialNumber())) {
        if (upgradeAvailable.isUpgradeRequired()) {
          // A required upgrade is saved and broadcast as a recovery upgrade only once per serial;
          // a later check finds it already saved and stays silent.
          if (!UpgradeUtils.hasRecoveryUpgrade(context, device.serialNumber)) {
            UpgradeUtils.saveRecoveryUpgrade(context, device.serialNumber, upgradeAvailable);
            Intent intent = (new Intent(ACTION_RECOVERY_AVAILABLE))
                .putExtra("com.talvero.upgrades.EXTRA_TARGET_SN", device.serialNumber)
                .putExtra("com.talvero.upgrades.EXTRA_UPGRADE_NAME", UpgradeUtils.formatUpgradeName(upgradeAvailable));
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
          }
        } else {
          Intent intent = new Intent("com.talvero.controllers.ACTION_UPGRADE_AVAILABLE");
          LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
      }
    }
  }

  /**
   * Blocked upgrades give false; otherwise the promo dialog's rule decides.
   */
  public boolean isAlertEnabled() {
    return !this.upgradeBlocked ? PromoDialogFragment.shouldShowPromo(this.appContext) : false;
  }

  /**
   * A new list each call, with the refreshed factory profile always at index 0.
   */
  public List<Profile> getProfiles() {
    List<Profile> profiles = new ArrayList<>();
    profiles.add(this.getFactoryProfile());
    profiles.addAll(this.profileStore.getProfiles());

    return profiles;
  }

  /**
   * Unlike onUpgradeChecked, each successful answer saves the check time by itself.
   */
  public void onEfrUpgradeChecked(final Device device, final Context context, EfrUpgradeAvailable upgradeAvailable, VrError error) {
    if (error != null) {
      DebugLog.logDebug("V1Manager_TAG", String.format("Unable to check for an EFR upgrade for SN: %s", device.serialNumber));
      return;
    }

    this.saveUpgradeCheckTime(context);
    if (upgradeAvailable.isUpgradeAvailable()) {
      synchronized (this.upgradeResults) {
        this.upgradeResults.put(device.serialNumber, upgradeAvailable);
      }

      // Notify
      if (device.serialNumber.equals(this.getSerialNumber())) {
        Intent intent = new Intent("com.talvero.controllers.ACTION_UPGRADE_AVAILABLE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
      }
    }
  }

  public void dispatchDeviceList(final DeviceScanner deviceList) {
    for (int a = 0; a < this.listeners.size(); a++) {
      this.listeners.get(a).onDeviceListChanged(deviceList);
    }
  }

  public void startBackgroundService() {
    Intent backgroundService = new Intent(this.appContext, V1cBackgroundService.class);
    this.appContext.startForegroundService(backgroundService);
  }

  public AlertSettings getServiceSettings() {
    return this.serviceSettings;
  }

  public void dispatchStatus(final DeviceStatus status) {
    for (int a = 0; a < this.listeners.size(); a++) {
      this.listeners.get(a).onStatusChanged(status);
    }
  }

  /**
   * Does nothing while searching. Otherwise it disconnects, clears the serial and broadcasts it as
   * disconnected, switches to a demo link, then replays the known asset or loads the assets first.
   */
  public void connectFallback() {
    if (this.isSearching()) {
      return;
    }

    this.connectionLost = false;
    this.disconnect();
    String serialNumber;
    synchronized (this) {
      serialNumber = this.getSerialNumber();
      this.serialNumber = null;
    }

    if (serialNumber != null && !serialNumber.isEmpty()) {
      Intent intent = (new Intent("com.talvero.controllers.ACTION_SERIAL_NUMBER_CONNECTED"))
          .putExtra("com.talvero.upgrades.EXTRA_TARGET_SN", serialNumber)
          .putExtra("com.talvero.upgrades.EXTRA_CONNECTED", false);
      LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(intent);
    }

    this.connection = this.createConnection(ConnectionType.Demo, this.connection);
    if (this.assetName != null && !this.assetName.isEmpty()) {
      this.connection.startDemo(this.assetName, this);
      return;
    }

    if (this.assetTask != null) {
      this.assetTask.cancel(true);
    }
    AssetManager assetManager = this.appContext.getAssets();
    // The task's result goes to setSerialAndConnect, which stores the asset name and starts the
    // demo.
    this.assetTask = (new AssetLoadTask(this::setSerialAndConnect)).execute(assetManager);
  }

  @Override
  public void onRefresh() {
    for (int a = 0; a < this.listeners.size(); a++) {
      this.listeners.get(a).onRefresh();
    }
  }

  public void dispatchBogeyMode(LogicMode mode) {
    for (int a = 0; a < this.listeners.size(); a++) {
      this.listeners.get(a).onBogeyModeChanged(mode);
    }
  }

  /**
   * Copies into the existing settings object so every holder of it sees the change. When the
   * feature is enabled it creates the speed provider if needed and raises needsReconnect, unless a
   * profile read is running; onProfileRead sets the flag in that case.
   */
  public void applyUpgradeSettings(Context context, EsavvySettings settings) {
    this.upgradeSettings.copyFrom(settings);
    this.upgradeChecker.setConfig(this.upgradeSettings);
    if (this.upgradeSettings.enabled) {
      if (this.speedProvider == null) {
        this.speedProvider = SpeedProvider.create(context);
      }

      if (!this.isProfileLoading()) {
        this.needsReconnect = true;
      }
    }

    this.updateNotification();
  }

  /**
   * The lock covers only reading the reference; the live map itself is returned.
   */
  public Map<String, String> getExtras() {
    synchronized (this.extras) {
      return this.extras;
    }
  }

  public void dispatchProfileLoaded(Profile profile) {
    for (int a = 0; a < this.listeners.size(); a++) {
      this.listeners.get(a).onProfileLoaded(profile);
    }
  }

  /**
   * Wall-clock millis. isUpgradeCheckDue compares them against today's date.
   */
  public void saveUpgradeCheckTime(@NonNull Context context) {
    SharedPreferences prefs = context.getSharedPreferences("ValentinePreferences", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong("SHARED_PREF_UPGRADE_CHECK_TIME_KEY", System.currentTimeMillis());
    editor.apply();
  }

  public Map<String, UpgradeStatus> getUpgradeResults() {
    return this.upgradeResults;
  }

  public void dispatchError(String error) {
    for (int a = 0; a < this.listeners.size(); a++) {
      this.listeners.get(a).onError(error);
    }
  }

  /**
   * Sets mode 1 only when a real link is connected, not searching, needsReconnect is set, the
   * feature is enabled, fine location is granted and either batterySaver is off or
   * hasUpgradesPending is true. Without the permission the mode is left unchanged; every other
   * case sets mode 0.
   */
  public void updateNotification() {
    if (this.speedProvider != null) {
      if (this.isConnectedToDevice() & !this.isSearching() && this.needsReconnect && this.upgradeSettings.enabled) {
        if (ContextCompat.checkSelfPermission(this.appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          return;
        }

        // With batterySaver on and nothing pending, control falls through to mode 0. For example,
        // an empty scanner with no pending upgrade turns speed tracking off.
        if (this.upgradeSettings.batterySaver && !this.hasUpgradesPending()) {
        } else {
          this.speedProvider.setMode(1);
          return;
        }
      }
      this.speedProvider.setMode(0);
    }
  }

  public Link getConnection() {
    return connection;
  }

  public void dispatchConnecting() {
    for (int a = 0; a < this.listeners.size(); a++) {
      this.listeners.get(a).onConnecting();
    }
  }

  public String getSerialNumber() {
    synchronized (this) {
      return this.serialNumber;
    }
  }

  public void dispatchAlert(ExtendedPayload alert) {
    for (int a = 0; a < this.listeners.size(); a++) {
      this.listeners.get(a).onAlert(alert);
    }
  }

  public ConnectionType getConnectionType() {
    return connectionType;
  }

  public void dispatchVersion(double version) {
    for (int a = 0; a < this.listeners.size(); a++) {
      this.listeners.get(a).onVersionChanged(version);
    }
  }

  /**
   * A nameless clone at index 0, so applying it neither renames the saved profile nor shares the
   * factory instance.
   */
  public Profile createDefaultProfile() {
    Profile profile = getSettingsProfile(this.getSettings()).clone();
    profile.setName("");
    profile.setIndex(0);
    return profile;
  }

  /**
   * Each batch also counts as a sign of life and resets the status-request timer. An empty list
   * clears detecting and busy.
   */
  public void onDeviceListUpdated(List devices) {
    this.lastStatusTime = System.currentTimeMillis(); // Reset status request call timer
    this.deviceScanner.update(devices);

    if (this.deviceScanner.isEmpty()) {
      this.detecting = false;
      this.busy = false;
    }

    this.notifyScanResults(this.deviceScanner);
  }

  public BluetoothDevice getDevice() {
    return device;
  }

  /**
   * Runs on the main thread for each status. It refreshes cached flags, feeds the alert
   * controller, tracks demo and real transitions, re-requests status when it goes stale and
   * finally notifies listeners.
   */
  public void handleStatus(DeviceStatus status) {
    this.updateNotification();
    this.lastStatus = status;
    boolean wasRunning = status.isRunning();
    // The scanner is cleared only on the change from not running to running.
    if (wasRunning && !this.wasRunning) {
      this.deviceScanner.clear();
    }

    this.wasRunning = wasRunning;
    if (this.deviceScanner.isTracking()) {
      this.detecting = this.lastStatus.isDetecting();
    }

    this.alertsEnabled = this.lastStatus.isAlertsEnabled();
    this.muted = this.lastStatus.isMuted();
    this.hasData = this.lastStatus.hasData();

    // A speed of -1 tells the alert controller that no speed is known.
    float speed = -1;
    if (this.speedProvider != null) {
      speed = this.speedProvider.getSpeed();
    }

    this.upgradeChecker.onAlertUpdate(this.connection, speed, this.deviceScanner.getTopAlert(), this.lastStatus.getFlags(), this.detecting);

    if (this.isDemoActive()) {
      if (!this.wasConnected) {
        this.closeProfileReader();
        // Only the first status of a demo session closes the reader and announces this fixed
        // version.
        this.notifyVersion(3.8945);
      }
      this.wasConnected = true;
    } else {
      if (this.wasConnected) {
        // On the first real status after a demo, a missing profile restarts initialization;
        // otherwise only the version is announced again.
        if (!this.profileApplied) {
          this.initializeClient(this.isSearching());
        } else {
          this.notifyVersion(this.getSettingsVersion());
        }
      }
      this.wasConnected = false;

      long currentTime = System.currentTimeMillis();
      // Re-requests status once more than 2500 ms have passed. Setting the time 1000 ms back means
      // the next request comes 1500 ms later: a request at 10000 stores 9000, so the next one
      // fires after 11500.
      if (currentTime - this.lastStatusTime > 2500L) {
        this.connection.requestStatus(null);
        this.lastStatusTime = currentTime - 1000L;
      }
    }

    LogicMode status2 = this.lastStatus.getLogicMode();
    // Only a known mode that differs from the stored one is stored and announced.
    if (status2 != LogicMode.Unknown && this.bogeyMode != status2) {
      this.bogeyMode = status2;
      this.notifyBogeyMode(status2);
    }

    this.notifyStatus(this.lastStatus);
  }

  public DeviceStatus getLastStatus() {
    return this.lastStatus;
  }

  public void dispatchProgress(int progress) {
    for (int a = 0; a < this.listeners.size(); a++) {
      this.listeners.get(a).onProgress(progress);
    }
  }

  public EsavvySettings getUpgradeSettings() {
    return this.upgradeSettings;
  }

  public void dispatchProfileData(Profile profile) {
    for (int a = 0; a < this.listeners.size(); a++) {
      this.listeners.get(a).onProfileChanged(profile);
    }
  }

  @NonNull
  public AssetCache getResourceSettings() {
    return assetCache;
  }

  /**
   * On an error, headers are retried only while still connected. Invalid headers are retried
   * unconditionally. Valid headers go straight to handleUpgradeList.
   */
  public void onHeadersRead(double firmwareVersion, String serialNumber, CodeSlot[] headers, String error) {
    if (error != null) {
      if (this.isConnectedToDevice()) {
        DebugLog.logDebug("V1Manager_TAG",
            "Received an error while requesting the V1 Gen2's ext. device headers during the V1 config process, trying again...");
        this.retryHeaders(firmwareVersion, this.connection, serialNumber);
      }
      return;
    }

    CodeSlot[] slotValues = new CodeSlot[4];
    if (!UpgradeUtils.fillValidSlots(headers, slotValues)) {
      DebugLog.logDebug("V1Manager_TAG", "Received invalid device external device file headers, retrying!");
      this.retryHeaders(firmwareVersion, this.connection, serialNumber);
      return;
    }

    this.handleUpgradeList(serialNumber, UpgradeUtils.getSlotValues(slotValues));
  }

  public Profile getFactoryProfile() {
    return getSettingsProfile(this.getSettings());
  }

  /**
   * On an error the serial is not stored and no upgrade work happens. Otherwise the serial is
   * stored, broadcast as connected, and routed by kind. Invalid serials are registered only.
   * V4-series units may announce pending or recovery upgrades and request headers. Any other unit
   * is registered with its firmware version.
   */
  public void onSerialNumberRead(V1Controller controller, double version, String serialNumber, String error) {
    if (error != null) {
      DebugLog.logDebug("V1Manager_TAG",
          "Received an error while requesting the V1's Serial Number during the V1 config process...");
      return;
    }

    synchronized (this) {
      this.serialNumber = serialNumber;
    }

    LocalBroadcastManager helper = LocalBroadcastManager.getInstance(this.appContext);
    helper.sendBroadcast(new Intent("com.talvero.controllers.ACTION_SERIAL_NUMBER_CONNECTED")
        .putExtra("com.talvero.upgrades.EXTRA_TARGET_SN", serialNumber)
        .putExtra("com.talvero.upgrades.EXTRA_CONNECTED", true));

    if (UpgradeUtils.isInvalidSerial(serialNumber)) {
      String[] versions = {String.format(Locale.US, "V%.4f", controller.getFirmwareVersion())};
      // The last argument is true when the link does not support upgrades.
      Device device = new Device(serialNumber, versions, DeviceModel.VALENTINE_ONE, !this.connection.supportsUpgrades());
      UpgradeUtils.addDeviceInfo(this.appContext, device);
      return;
    }

    if (V1Controller.isV4Series(version) && !UpgradeUtils.isInvalidSerial(serialNumber)) {
      if (!this.connection.supportsUpgrades()) {
        String[] versions = {String.format(Locale.US, "V%.4f", controller.getFirmwareVersion())};
        Device device = new Device(serialNumber, versions, DeviceModel.VALENTINE_ONE, true);
        UpgradeUtils.addDeviceInfo(this.appContext, device);
        return;
      }

      // A stored upgrade preference takes precedence over a saved recovery upgrade; only one of
      // the two broadcasts is sent.
      if (UpgradeUtils.hasPreference(this.appContext, serialNumber)) {
        String fileName = UpgradeUtils.getPreference(this.appContext, serialNumber);
        if (fileName != null) {
          helper.sendBroadcast(new Intent(ACTION_UPGRADE_INCOMPLETE_AVAILABLE)
              .putExtra("com.talvero.upgrades.EXTRA_UPGRADE_FILE_NAME", fileName));
        }
      } else if (UpgradeUtils.hasRecoveryUpgrade(this.appContext, serialNumber)) {
        UpgradeAvailable upgradeAvailable = UpgradeUtils.loadRecoveryUpgrade(this.appContext, serialNumber);
        if (upgradeAvailable != null) {
          synchronized (this.upgradeResults) {
            this.upgradeResults.put(serialNumber, upgradeAvailable);
          }
          Intent intent = (new Intent(ACTION_RECOVERY_AVAILABLE))
              .putExtra("com.talvero.upgrades.EXTRA_TARGET_SN", serialNumber)
              .putExtra("com.talvero.upgrades.EXTRA_UPGRADE_NAME", UpgradeUtils.formatUpgradeName(upgradeAvailable));
          LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(intent);
        }
      }

      DebugLog.logDebug("V1Manager_TAG", "Requesting ext. device headers of V1 Gen2");
      this.connection.requestHeaders(DeviceModel.VALENTINE_ONE,
          (headers, headerError) -> onHeadersRead(version, serialNumber, headers, headerError));
      return;
    }

    String[] versions = {String.format(Locale.US, "V%.4f", version)};
    DeviceModel model = this.connection.getDeviceModel();
    // Devices other than VALENTINE_ONE are registered without checksum.
    DeviceModel deviceModel = model != DeviceModel.VALENTINE_ONE ? DeviceModel.VALENTINE_ONE_NO_CHECKSUM : DeviceModel.VALENTINE_ONE;
    Device device = new Device(serialNumber, versions, deviceModel, true);
    UpgradeUtils.addDeviceInfo(this.appContext, device);
  }

  /**
   * Locks this instance and the profile. The profile's band alerts are reset to all active and its
   * index to 0 on every call, so any changes made to the shared instance are overwritten.
   */
  public synchronized Profile getSettingsProfile(V1Controller controller) {
    synchronized (this.defaultProfile) {
      this.defaultProfile.setIndex(0);
      loadProfileSettings(controller, this.defaultProfile, true);
      return this.defaultProfile;
    }
  }

  /**
   * Callback of the version request. A searching link or an error ends the loading state.
   * Otherwise the version is announced and the serial request is sent before the profile read
   * starts.
   */
  public void handleDetectedVersion(V1Controller controller, double version, String error) {
    if (this.isSearching()) {
      this.readingProfile = false;
      return;
    }

    if (error != null) {
      this.readingProfile = false;
      this.notifyError(this.appContext.getString(R.string.error_profile_read_failed));
      return;
    }

    this.notifyVersion(version);
    this.connection.requestSerialNumber(DeviceModel.VALENTINE_ONE,
        (serial, serialError) -> onSerialNumberRead(controller, version, serial, serialError));
    this.readProfile(this.appContext, this.connection, controller);
  }

  public void reconnectIfConnected() {
    if (this.isConnectedToDevice()) {
      this.initializeClient(this.isSearching());
    }
  }

  // The home screen's calls.
  public boolean audioRefreshPending;

  public boolean isAudioRefreshPending() {
    return this.audioRefreshPending;
  }

  public void setAudioRefreshPending(boolean pending) {
    this.audioRefreshPending = pending;
  }

  /** eSAVVY mutes by the phone's speed, which a detector in legacy mode does not take. */
  public boolean isESavvySupported() {
    return !this.isDemoActive();
  }

  public boolean isLocationStale() {
    return this.speedProvider == null || this.speedProvider.getSpeed() < 0;
  }

  /** The detector's display is lit while its status reports it running. */
  public boolean isLightOn() {
    return this.lastStatus != null && this.lastStatus.isRunning();
  }

  /**
   * The link receives the inverse flag, so muting sends false. Without a connection the callback
   * is never called.
   */
  public void mute(boolean mute, ResultCallback callback) {
    if (this.connection != null) {
      this.connection.setAlertState(!mute, callback);
    }
  }

  /** With Bluetooth allowed again, a stored detector is connected. */
  public void onPermissionGranted() {
    if (this.hasBluetoothDevice()) {
      this.startConnection();
    }
  }

  /** Whether the current profile runs the euro (speed-off) flags, for the mode picker. */
  public boolean getCurrentMode() {
    Profile profile = this.getCurrentProfile();
    return profile != null && profile.buildCurve().isSpeedOff();
  }

  /** Whether the current profile has custom sweeps, for the mode picker. */
  public boolean getModeOptions() {
    Profile profile = this.getCurrentProfile();
    return profile != null && RadarUtils.countUnmuted(profile.getIntervals()) > 0;
  }

  /**
   * isSilent blocks the automatic connect in attachListener and wantsUi skips client
   * initialization on connect. An onCommand result of true stops dispatchCommand at that listener.
   */
  public interface Listener extends ConnectionStateListener, ConnectionCallbacks {
    boolean isSilent();

    void onConnecting();

    void onError(String error);

    void onBogeyModeChanged(LogicMode mode);

    boolean wantsUi();

    void onStatusChanged(DeviceStatus status);

    void onProfileChanged(Profile profile);

    void onAlert(ExtendedPayload alert);

    boolean onCommand(String command);

    void onProgress(int progress);

    void onDeviceListChanged(DeviceScanner deviceList);

    void onNameChanged(String name);

    void onProfileLoaded(Profile profile);

    void onVersionChanged(double version);
  }
}
