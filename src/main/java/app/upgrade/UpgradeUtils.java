package app.upgrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import app.bluetooth.BluetoothSupport;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import app.io.DebugLog;
import app.slots.CodeSlot;

/**
 * Utility methods for firmware upgrades.
 */
public abstract class UpgradeUtils {

    /** Pattern used to detect valid serial numbers. */
    public static final Pattern SERIAL_PATTERN = Pattern.compile("(\\d){10}|(s)(\\d){8}");

    /** Upgrade location used by upgrade requests. */
    private static final String URL_RQST_LOCATION = "https://www.upgrade-host.example/upgrades/field02/request.asp";

    /** Constant used for logging. */
    private static final String TAG = "UpgradeUtil";

    /** Tag used for debug logging of upgrade completion results. */
    private static final String LOG_TAG = "UpgradeUtils_TAG";

    /** Name of the shared preferences file. */
    private static final String PREFERENCE_NAME = "ValentinePreferences";

    private static final String PENDING_UPGRADE_COMPLETED_REQ_SP_KEY = "PENDING_UPGRADE_COMPLETED_REQ_SP_KEY";
    private static final String RECOVERY_UPGRADE_SERIALNUMBER_SP_KEY = "RECOVERY_UPGRADE_SERIALNUMBER_SP_KEY";
    private static final String SHARED_PREFERENCES_UPGRADEABLE_DEVICE_INFO_KEY = "SHARED_PREFERENCES_UPGRADEABLE_DEVICE_INFO_KEY";
    private static final String UPGRADE_CHECK_DURING_LAUNCH = "UPGRADE_CHECK_DURING_LAUNCH";
    private static final String UPGRADE_WIFI_ONLY = "UPGRADE_WIFI_ONLY";

    /**
     * Constructs the request URL used to report upgrade completion.
     *
     * @param rqst Device snapshot captured before the upgrade.
     * @param av   Application version.
     * @param osv  Operating system version.
     * @param build Application build number.
     */
    public static URL buildCompletedUrl(DeviceSnapshot rqst, int av, String osv, int build) throws MalformedURLException {
        Uri.Builder b = buildUrlBuilder(URL_RQST_LOCATION, rqst.serialNumber, rqst.versions, UpgradeType.UPGRADE_COMPLETED, av, osv, build);
        // The snapshot's timestamp is appended so the completion report refers to the state
        // captured before the upgrade.
        b.appendQueryParameter("utc", String.valueOf(rqst.timestamp));
        return new URL(b.build().toString());
    }

    /**
     * Determines the type of version parameter based on string content.
     *
     * @param version Version reported by the device.
     * @return The version tag or {@link VersionTag#Invalid} if the string does
     *         not include a valid version tag.
     */
    public static VersionTag getParamType(String version) {
        // Matching is case-sensitive on the first character. Lowercase entries come back Invalid
        // and are left out of the request URL.
        if (version.startsWith("V")) {
            return VersionTag.V1;
        }
        if (version.startsWith("C")) {
            return VersionTag.C1;
        }
        if (version.startsWith("F")) {
            return VersionTag.F1;
        }
        if (version.startsWith("U")) {
            return VersionTag.U1;
        }
        return VersionTag.Invalid;
    }

    /**
     * Extracts the last segment of a path delimited by underscores.
     *
     * @param name File name or URL string.
     * @return Segment following the final underscore up to the
     *         start of the file extension.
     */
    public static String getLastSegment(String name) {
        // The name must contain ".vri" after the last underscore, otherwise substring throws. For
        // "sn_123_abc.vri" the result is "abc".
        return name.substring(name.lastIndexOf("_") + 1, name.lastIndexOf(".vri"));
    }

    /**
     * Parses version data from a file name.
     *
     * @param fileName Name of the file to parse.
     * @return Version string or the raw value if parsing is not possible.
     */
    public static String parseVersion(String fileName) {
        // The version sits between the first and the last underscore. A name with a single
        // underscore yields an empty string.
        String tmp = fileName.substring(fileName.indexOf("_") + 1, fileName.lastIndexOf("_"));

        // Short versions get a dot after the second character, for example "123" becomes "12.3". A
        // one-character value makes the insert at index 2 throw.
        if (!tmp.isEmpty() && (tmp.length() < 7)) {
            tmp = new StringBuilder(tmp).insert(2, ".").toString();
        }
        return tmp;
    }

    /**
     * Builds a display name from an upgrade file name.
     *
     * @param fileName Name of the upgrade file.
     * @return Last segment followed by the parsed version in parentheses.
     */
    public static String formatUpgradeFileName(String fileName) {
        return String.format("%s (%s)", getLastSegment(fileName), parseVersion(fileName));
    }

    /**
     * Constructs the request URL for an upgrade check.
     *
     * @param device Device information.
     * @param type   Upgrade request type.
     * @param av     Application version.
     * @param osv    Operating system version string.
     * @param build Application build number.
     */
    public static URL buildRequestUrl(Device device, UpgradeType type, int av, String osv, int build) throws MalformedURLException {
        Uri.Builder b = buildUrlBuilder(URL_RQST_LOCATION, device.serialNumber, device.versions, type, av, osv, build);
        return new URL(b.build().toString());
    }

    /**
     * Extracts the prefix portion of a file name.
     *
     * @param fileName Name of the file to evaluate.
     * @return Text before the first underscore.
     */
    public static String getFilePrefix(String fileName) {
        // The name must contain an underscore, otherwise the end index is -1 and substring throws.
        return fileName.substring(0, fileName.indexOf("_"));
    }

    /**
     * Builds the base URL for upgrade requests.
     *
     * @param base    Base URL.
     * @param sn      Device serial number.
     * @param version Device version string.
     * @param type    Upgrade request type.
     * @param av      Application version.
     * @param osv     Operating system version string.
     * @param build   Manufacturer reported build number.
     */
    public static Uri.Builder buildUrlBuilder(String base, String sn, String[] version, UpgradeType type, int av, String osv, int build) {
        Uri.Builder b = Uri.parse(base).buildUpon();

        b.appendQueryParameter("type", String.valueOf(type.getCode()));
        b.appendQueryParameter("sn", sn);
        // Only entries with a recognised tag become query parameters named after the tag in
        // lowercase. The value is uppercased only after the tag was chosen.
        for (String val : version) {
            VersionTag tag = getParamType(val);
            if (tag != VersionTag.Invalid) {
                b.appendQueryParameter(tag.toString().toLowerCase(), val.toUpperCase());
            }
        }
        b.appendQueryParameter("av", String.valueOf(av));        // App Version
        // The OS version and build are joined as "osv_build", for example "13_42".
        return b.appendQueryParameter("osv", String.format("%s_%d", osv, build)); // OS Version
    }

    /**
     * Opens a secure HTTP GET connection with the supplied settings.
     *
     * @param url            Target URL.
     * @param connectTimeout Connection timeout in milliseconds.
     * @param readTimeout    Read timeout in milliseconds.
     * @param connect        Whether the connection should be opened immediately.
     */
    public static HttpsURLConnection openConnection(URL url, int connectTimeout, int readTimeout, boolean connect) throws IOException {
        // The setting upgrade.server (for example https://127.0.0.1:8443) sends every request to
        // that server instead of the fixed hosts, with the same path and query.
        String server = System.getProperty("upgrade.server");
        if (server != null) {
            url = new URL(server + url.getFile());
        }
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        // Passing false returns an unconnected connection, so the caller can still change settings
        // before the request goes out.
        if (connect) {
            connection.connect();
        }
        return connection;
    }
    /**
     * Checks whether a usable device lacks a valid serial number or version list.
     *
     * @param device Connected device
     * @return {@code true} when the serial number is invalid or no versions are known.
     */
    public static boolean shouldUpgrade(Device device) {
        boolean result = false;
        // The check applies only to non-null devices of this kind at version 4.1 or later. Every
        // other device returns false.
        if (device != null && device.isValentineOne() && !device.isVersionBelow4_1()) {
            // A null and an empty version list are treated the same.
            if (isInvalidSerial(device.serialNumber) || (device.versions == null || device.versions.length == 0)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Checks whether the supplied serial value is not in the supported format.
     *
     * @param sn Serial number to check.
     * @return {@code true} if the value does not match the serial number format.
     */
    public static boolean isInvalidSerial(String sn) {
        // A null serial throws here rather than counting as invalid.
        return !SERIAL_PATTERN.matcher(sn).matches();
    }

    /**
     * Checks that the given date string resembles a valid date.
     *
     * @param date Date value to verify.
     * @return {@code true} if the value has ten characters and a year of 2000 or later.
     */
    public static boolean isValidDate(String date) {
        // The year ends the date (as in 12/31/2024), so the text from index 6 on must parse as an
        // integer, otherwise NumberFormatException propagates. The null check comes first, so
        // null simply returns false.
        return date != null && date.length() == 10 && Integer.parseInt(date.substring(6)) >= 2000;
    }

    /**
     * Determines whether the slot with the given value is enabled.
     *
     * @param slots Array of available Slots
     * @param slot  Slot to evaluate
     * @return {@code true} if the matching slot is enabled or {@code false} otherwise.
     */
    public static boolean isSlotEnabled(CodeSlot[] slots, String slot) {
        for (CodeSlot e : slots) {
            // The first slot with an equal value decides the result. An unknown value gives false.
            if (e.getValue().equals(slot)) {
                return e.isEnabled();
            }
        }

        return false;
    }

    /**
     * Collects the values of all slots.
     *
     * @param slots Slots to read.
     * @return Values in the order of the slots.
     */
    public static String[] getSlotValues(CodeSlot[] slots) {
        String[] values = new String[slots.length];
        for (int i = 0; i < slots.length; i++) {
            values[i] = slots[i].getValue();
        }
        return values;
    }

    /**
     * Collects the values of the enabled slots.
     *
     * @param slots Slots to read.
     * @return Values of the enabled slots.
     */
    public static String[] getEnabledSlotValues(CodeSlot[] slots) {
        // The initial capacity of 4 only sizes the list up front. More enabled slots still fit.
        List<String> values = new ArrayList<>(4);
        for (CodeSlot e : slots) {
            if (e.isEnabled()) {
                values.add(e.getValue());
            }
        }
        return values.toArray(new String[values.size()]);
    }

    /**
     * Called when the upgrade completed request has finished.
     *
     * @param sn Serial number of the device.
     * @param c Application context.
     * @param r Callback to execute.
     * @param rs Resource response
     * @param e Exception detail
     */
    public static void onUpgradeCompleted(String sn, Context c, Runnable r, UpgradeCompleted rs, VrError e) {
        // When e is non-null the response is ignored. When e is null, rs must be non-null.
        if (e != null) {
            DebugLog.logDebug(LOG_TAG, String.format("Unable to mark upgrade completed for sn: %s", sn));
        } else if (rs.getStatus() == StatusCode.UPGRADE_COMPLETED_RECORD) {
            DebugLog.logDebug(LOG_TAG, String.format("Reported upgrade installation for sn: %s as completed", sn));
            // The pending entry is removed only after the server confirms the record. Every other
            // outcome keeps it, so resumePendingUpgrade retries it on a later call.
            clearPendingUpgrade(c, sn);
        } else {
            DebugLog.logDebug(LOG_TAG, String.format("Upgrade Completed response status: %s", rs.getStatus().toString()));
        }
        // The callback runs on every outcome, including errors.
        if (r != null) {
            r.run();
        }
    }

    /**
     * Finds the upgrade file for the supplied serial number.
     *
     * @param c Context to use
     * @param sn Serial number of the device.
     * @return Name of the upgrade file or {@code null} if none is found.
     */
    public static String findUpgradeFileName(Context c, String sn) {
        File dir = new File(c.getFilesDir(), "Upgrades");

        if (dir.exists()) {
            String[] files = dir.list();

            if (files != null) {
                for (String file : files) {
                    // Returns the first file in directory-listing order whose prefix equals the
                    // serial. The order is not defined when several files match.
                    if (sn.equals(UpgradeUtils.getFilePrefix(file))) {
                        return file;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Retrieves the version encoded in the name of the upgrade file for the supplied serial number.
     *
     * @param c  Context to use
     * @param sn Serial number of the device.
     * @return Version string or Null if none is found.
     */
    public static String findUpgradeVersion(Context c, String sn) {
        String name = findUpgradeFileName(c, sn);

        return (name != null) ? getLastSegment(name) : null;
    }

    /**
     * Retrieves the contents of an upgrade file.
     *
     * @param c  Context to use
     * @param sn Name of the upgrade file.
     * @return An {@link UpgradeFile} holding the file data.
     * @throws IOException if an I/O error occurs.
     */
    public static UpgradeFile readUpgradeFile(Context c, String sn) throws IOException {
        File dir = new File(c.getFilesDir(), "Upgrades");
        File upgradeFile = new File(dir, sn);

        // The buffer is sized from the file length as it was before the stream opened.
        byte[] data = new byte[(int) upgradeFile.length()];
        FileInputStream reader = new FileInputStream(upgradeFile);

        reader.read(data);
        reader.close();
        return new UpgradeFile(data);
    }

    /**
     * Builds the upgrade file name, removing dots from the version.
     *
     * @param sn           Device serial number.
     * @param buildVersion Upgrade file version parameter.
     * @param dateString   Last segment of the file name.
     */
    public static String buildFileName(String sn, String buildVersion, String dateString) {
        // Dots are stripped so the version is a single underscore-free segment. For example,
        // "1.2.3" plus serial "1234567890" and segment "abc" gives "1234567890_123_abc.vri". This
        // is the layout that getFilePrefix, parseVersion and getLastSegment read back.
        buildVersion = buildVersion.replace(".", "");
        return String.format("%s_%s_%s.vri", sn, buildVersion, dateString);
    }


    /**
     * Calculates the estimated program download time.
     *
     * @param c        Context to use
     * @param sn       Name of the upgrade file.
     * @param versions Versions left out of the estimate.
     * @return Time in minutes or 1 if an exception occurred.
     */
    public static int computeDownloadMinutes(Context c, String sn, String[] versions) {
        int totalT = 0;
        UpgradeFile uFile;

        try {
            uFile = UpgradeUtils.readUpgradeFile(c, sn);
        } catch (IOException e) {
            // An unreadable file yields the same value as a minimal estimate, so callers cannot
            // tell failure from a tiny upgrade.
            return 1;
        }
        // Bytes are divided by this rate, and the result is added to the per-datum program time.
        // Both are summed as seconds before the conversion to minutes.
        long baudRate = 5500L;

        for (UpgradeDatum x : uFile.getUpgradeData()) {
            String value = x.getVersion();
            boolean excluded = false;

            // Data whose version is already listed are skipped, so only the parts still to be sent
            // count toward the estimate.
            for (int i = 0; i < versions.length; i++) {
                if (value.equals(versions[i])) {
                    excluded = true;
                    break;
                }
            }
            if (!excluded) {
                // Integer division drops the fraction of each datum's transfer time. For example,
                // 110000 bytes gives 20 s, and with a program time of 40 the datum adds 60.
                totalT += (int) (x.getByteCount() / baudRate) + x.getProgramTime();
            }
        }
        // Rounds to whole minutes and adds one. A 60 s total gives round(1.0) + 1 = 2, and an
        // all-excluded or empty file still reports 1.
        return Math.round(totalT / 60f) + 1;
    }

    /**
     * Stores the pending upgrade completion request for a device.
     *
     * @param c    Current context.
     * @param rqst Device snapshot to store.
     */
    public static void savePendingUpgrade(Context c, DeviceSnapshot rqst) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
        Gson converter = new GsonBuilder().create();
        String json = converter.toJson(rqst);

        editor.putString(String.format("%s_%s", PENDING_UPGRADE_COMPLETED_REQ_SP_KEY, rqst.serialNumber), json);
        // apply() writes asynchronously, so a read right after returns the in-memory value but the
        // disk copy may lag.
        editor.apply();
    }

    /**
     * Indicates if a pending upgrade completion request is stored for the device.
     *
     * @param c  Current context.
     * @param sn Device serial number.
     * @return {@code true} if a request entry exists for the supplied serial number
     * or {@code false} otherwise.
     */
    public static boolean hasPendingUpgrade(Context c, String sn) {
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return prefs.contains(String.format("%s_%s", PENDING_UPGRADE_COMPLETED_REQ_SP_KEY, sn));
    }

    /**
     * Retrieves the stored pending upgrade completion request for a device.
     *
     * @param c  Current context.
     * @param sn Device serial number.
     * @return Previous request or {@code null} if no data was saved.
     */
    public static DeviceSnapshot loadPendingUpgrade(Context c, String sn) {
        if (hasPendingUpgrade(c, sn)) {
            SharedPreferences prefs = c.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
            String entry = prefs.getString(String.format("%s_%s", PENDING_UPGRADE_COMPLETED_REQ_SP_KEY, sn), null);

            if (entry != null) {
                Gson converter = new GsonBuilder().create();

                return converter.fromJson(entry, DeviceSnapshot.class);
            }
        }
        return null;
    }

    /**
     * Removes the stored pending upgrade completion request.
     *
     * @param c  Current context.
     * @param sn Device serial number.
     */
    public static void clearPendingUpgrade(Context c, String sn) {
        // The key is removed only when present, so clearing a serial with no pending entry writes
        // nothing.
        if (hasPendingUpgrade(c, sn)) {
            SharedPreferences.Editor editor = c.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
            editor.remove(String.format("%s_%s", PENDING_UPGRADE_COMPLETED_REQ_SP_KEY, sn));
            editor.apply();
        }
    }

    /**
     * Checks whether recovery upgrade data is stored for the serial number.
     *
     * @param c  Current context.
     * @param sn Device serial number.
     * @return {@code true} if an entry exists or {@code false} otherwise.
     */
    public static boolean hasRecoveryUpgrade(Context c, String sn) {
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return prefs.contains(String.format("%s_%s", RECOVERY_UPGRADE_SERIALNUMBER_SP_KEY, sn));
    }

    /**
     * Retrieves the details of an upgrade which failed to be installed to the device.
     *
     * @param c  Current context.
     * @param sn Serial number of the device.
     * @return {@link UpgradeAvailable} object or {@code null} if none is stored.
     */
    public static UpgradeAvailable loadRecoveryUpgrade(Context c, String sn) {
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (hasRecoveryUpgrade(c, sn)) {
            UpgradeAvailable rs = null;
            String key = String.format("%s_%s", RECOVERY_UPGRADE_SERIALNUMBER_SP_KEY, sn);
            String json = prefs.getString(key, null);

            // A key with no string value is removed so later checks stop reporting a recovery
            // upgrade.
            if (json == null) {
                SharedPreferences.Editor editor = prefs.edit();

                editor.remove(key);
                Log.e(TAG, String.format("Recovery upgrade available for %s, but no upgrade available response found! Removing entry...", sn));
                editor.apply();
            } else {
                rs = new Gson().fromJson(json, UpgradeAvailable.class);
            }
            return rs;
        }
        return null;
    }

    /**
     * Retrieves stored data about an upgradeable device.
     *
     * @param c  Current context
     * @param sn Device serial number.
     * @return Device that matches the passed serial number or {@code null} otherwise
     */
    public static Device findDeviceInfo(Context c, String sn) {
        List<Device> deviceList = loadDeviceInfoList(c);

        if (deviceList != null) {
            for (Device e : deviceList) {
                if (e.serialNumber.equals(sn)) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Retrieves the list of recent device details.
     *
     * @param c Current context.
     * @return Stored device details or {@code null} if none exists.
     */
    public static List<Device> loadDeviceInfoList(Context c) {
        SharedPreferences sp = c.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        String jsonString = sp.getString(SHARED_PREFERENCES_UPGRADEABLE_DEVICE_INFO_KEY, null);

        // An absent or empty value gives null, not an empty list. Callers must handle both null
        // and an empty list.
        if (jsonString == null || jsonString.isEmpty()) {
            return null;
        }
        Gson converter = new GsonBuilder().registerTypeAdapter(Device.class, Device.JSON_ADAPTER).create();
        List<Device> deviceList = new ArrayList<>();

        for (JsonElement el : JsonParser.parseString(jsonString).getAsJsonArray()) {
            Device device = converter.fromJson(el, Device.class);

            // Elements the adapter turns into null are skipped rather than stored.
            if (device != null) {
                deviceList.add(device);
            }
        }
        return deviceList;
    }

    /**
     * Stores information about the upgradable device.
     *
     * @param c          Current context
     * @param deviceList List of upgrade able device details
     */
    public static List<Device> saveDeviceInfoList(Context c, List<Device> deviceList) {
        if (deviceList != null) {
            // A null list writes nothing and returns null. An empty list is stored as "[]".
            SharedPreferences.Editor editor = c.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
            Gson converter = new GsonBuilder().registerTypeAdapter(Device.class, Device.JSON_ADAPTER).create();

            editor.putString(SHARED_PREFERENCES_UPGRADEABLE_DEVICE_INFO_KEY, converter.toJson(deviceList));
            editor.apply();
            return deviceList;
        }
        return null;
    }

    /**
     * Adds details about the connected upgrade able device.
     *
     * @param c    Current context
     * @param info Connected device information.
     * @return List with the new device added.
     */
    public static List<Device> addDeviceInfo(Context c, Device info) {
        List<Device> deviceList = loadDeviceInfoList(c);

        if (deviceList == null) {
            deviceList = new ArrayList<>();

            deviceList.add(info);
            return saveDeviceInfoList(c, deviceList);
        } else {
            // Removal relies on Device equality. The device is then put first, so the list is
            // ordered most-recent first without duplicates.
            deviceList.remove(info);

            deviceList.add(0, info);
        }
        return saveDeviceInfoList(c, deviceList);
    }

    /**
     * Removes the device information.
     *
     * @param c  Current context
     * @param sn Serial number for the device to remove.
     * @return List of remaining devices or Null
     */
    public static List<Device> removeDeviceInfo(Context c, String sn) {
        List<Device> deviceList = loadDeviceInfoList(c);

        if (deviceList != null) {
            // The search runs from the end and stops after the first match, so only the last entry
            // with this serial is removed.
            for (int i = deviceList.size() - 1; i >= 0; i--) {
                if (deviceList.get(i).serialNumber.equals(sn)) {
                    deviceList.remove(i);
                    break;
                }
            }
            return saveDeviceInfoList(c, deviceList);
        }
        return null;
    }

    /**
     * Retrieves the state indicating whether the application should attempt to check for upgrades while the device is
     * in launch mode.
     *
     * @param c Application context.
     * @return {@code true} if the feature is enabled or {@code false} otherwise.
     */
    public static boolean isUpgradeCheckOnLaunch(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        // Defaults to enabled when the user never set it.
        return prefs.getBoolean(UPGRADE_CHECK_DURING_LAUNCH, true);
    }

    /**
     * Sets the state indicating whether the application should attempt to check for upgrades while the device is
     * in launch mode.
     *
     * @param c     Application context.
     * @param state {@code true} to enable the feature or {@code false} otherwise.
     */
    public static void setUpgradeCheckOnLaunch(Context c, boolean state) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();

        editor.putBoolean(UPGRADE_CHECK_DURING_LAUNCH, state);
        editor.apply();
    }

    /**
     * Writes the file contents to the supplied directory.
     *
     * @param cacheDirectory Cache directory where file will be written.
     * @param fileName       Name of the file to write.
     * @param content        Raw data to write.
     * @return true if file is written successfully otherwise false.
     */
    public static boolean writeFile(File cacheDirectory, String fileName, byte[] content) {
        // mkdir creates a single level, so the parent directory must already exist.
        if (cacheDirectory.exists() || cacheDirectory.mkdir()) {
            File file = new File(cacheDirectory, fileName);

            try {
                FileOutputStream writer = new FileOutputStream(file);

                writer.write(content);
                writer.close();
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return false;
    }

    /**
     * Builds the header for the start command or binary blocks.
     *
     * @param sn                Device serial number; its first seven bytes are used.
     * @param payload           Binary block to write
     * @param delimiter         Block delimiter
     * @return Start command message or binary block header.
     */
    public static byte[] buildHeader(String sn, byte[] payload, byte delimiter) {
        int x = 0;
        byte[] msg = new byte[12];
        byte[] data = payload;

        // Header layout is 12 bytes. It holds the delimiter, the first 7 serial bytes, a 3-byte
        // big-endian payload size and a payload checksum. For example, size 70000 (0x011170) is
        // written as 0x01, 0x11, 0x70.
        msg[x++] = delimiter;
        byte[] snBytes = sn.getBytes();
        // The serial must encode to at least 7 bytes, otherwise indexing fails.
        for (int i = 0; i < 7; i++) {
            msg[x++] = snBytes[i];
        }
        int size = data.length;

        // Only the low 24 bits of the size are kept, so payloads of 16 MiB or more lose their high
        // bits.
        msg[x++] = ((byte) ((size >> 16) & 0xFF));
        msg[x++] = ((byte) ((size >> 8) & 0xFF));
        msg[x++] = ((byte) (size & 0xFF));
        msg[x++] = BluetoothSupport.checksum(payload);
        return msg;
    }

    /**
     * Extracts a friendly name from the upgrade file within an upgrade response.
     *
     * @param rs The upgrade response returned by the API.
     * @return The unit name and v1 value as a String. If the unit name is null it returns a generic upgrade file name.
     */
    public static String formatUpgradeName(UpgradeStatus rs) {
        String unitName = rs.getUnitName();
        String v1Value = rs.getV1Value();
        String name;

        if (unitName != null) {
            if (v1Value != null) {
                name = String.format("%s (%s)", rs.getUnitName(), rs.getV1Value());
            } else {
                name = unitName;
            }
        } else {
            name = String.format("upgrade");
        }
        return name;
    }

    /**
     * Parses a query string of key=value pairs separated by '&'.
     *
     * @param query Query string to parse.
     * @return Map of keys to non-empty values.
     */
    public static Map<String, String> parseQueryString(String query) {
        String[] pairs = query.trim().split("&");
        Map<String, String> result = new HashMap<>();

        for (String pair : pairs) {
            // Pairs that do not split into exactly two parts are dropped, including values
            // containing "=". Empty values are dropped too, and a repeated key keeps its last
            // value.
            String[] parts = pair.split("=");
            if (parts != null && parts.length == 2) {
                String key = parts[0];
                String value = parts[1];
                if (value != null && !value.isEmpty()) {
                    result.put(key, value);
                }
            }
        }
        return result;
    }

    /**
     * Updates the valid slots to an array.
     *
     * @param source Valid slots containing four enabled entries.
     * @param slots  Slot array to update.
     */
    public static boolean copyValidSlots(CodeSlot[] source, String[] slots) {
        CodeSlot[] codeSet = new CodeSlot[4];

        // The target array must hold at least four entries. It is written only when all four
        // positions are valid.
        if (fillValidSlots(source, codeSet)) {
            for (int i = 0; i < codeSet.length; i++) {
                slots[i] = codeSet[i].getValue();
            }
            return true;
        }
        return false;
    }

    /**
     * Filters the upgrade version keys and returns a subset of the version map.
     *
     * @param versions Version map to evaluate against
     * @return Version map of all possible keys or {@code null} if no keys are present
     */
    public static Map<String, String> filterVersionKeys(Map<String, String> versions) {
        String[] keys = {"v1", "c1", "f1", "u1"};
        Map<String, String> upgradeVersions = null;

        // Returns null rather than an empty map when none of the four keys are present.
        for (String key : keys) {
            if (versions.containsKey(key)) {
                if (upgradeVersions == null) {
                    upgradeVersions = new HashMap<>();
                }
                upgradeVersions.put(key, versions.get(key));
            }
        }
        return upgradeVersions;
    }

    /**
     * Fills a valid slot array with the slots.
     *
     * @param slots   Slots returned by the Device.
     * @param target Slot array to update.
     * @return {@code true} if the slots contain four valid slots or {@code false} otherwise.
     */
    public static boolean fillValidSlots(CodeSlot[] slots, CodeSlot[] target) {
        if (slots == null || slots.length < 8) {
            return false;
        }
        CodeSlot[] source = new CodeSlot[4];

        // Slots are taken in pairs i and i+4, and both members of a pair map to the same position
        // i % 4. Each position must get exactly one enabled slot. A second enabled slot in a pair
        // fails the check, and so does a pair with none. The loop reads eight entries.
        for (int i = 0, k = 8; i < k; i++) {
            CodeSlot slot = slots[i];
            int index = i % 4;

            // The first enabled slot claims the position. A later enabled slot on the same
            // position means the pair is ambiguous, so the method rejects the whole set.
            if (slot.isEnabled()) {
                if (source[index] == null) {
                    source[index] = slot;
                } else {
                    return false;
                }
            }
        }

        // Every one of the four positions must be filled, so a pair with no enabled slot also
        // returns false.
        for (CodeSlot e : source) {
            if (e == null) {
                return false;
            }
        }

        // A null target still gets validated, which lets callers use this method as a pure check.
        if (target != null) {
            System.arraycopy(source, 0, target, 0, target.length);
        }
        return true;
    }

    /**
     * Checks whether the preferences contain the key.
     *
     * @param c   Application context.
     * @param key Key to query.
     * @return {@code true} if the preference contains the entry.
     */
    public static boolean hasPreference(Context c, String key) {
        return c.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).contains(key);
    }

    /**
     * Retrieves the preference value.
     *
     * @param c   Application context.
     * @param key Key to query.
     */
    public static String getPreference(Context c, String key) {
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        return prefs.getString(key, null);
    }

    /**
     * Stores a preference value.
     *
     * @param c     Application context.
     * @param key   Key to associate with the value.
     * @param value String value to store
     */
    public static void savePreference(Context c, String key, String value) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();

        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Removes a preference value.
     *
     * @param c   Application context.
     * @param key Key to remove.
     */
    public static void removePreference(Context c, String key) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();

        editor.remove(key);
        editor.apply();
    }

    /**
     * Deletes the upgrade file with the given name.
     *
     * @param c Application context
     * @param sn Name of the upgrade file to delete.
     * @return {@code true} if the file was removed or if a file does not exist to be removed.
     */
    public static boolean deleteUpgradeFile(Context c, String sn) {
        File path = new File(c.getFilesDir(), "Upgrades");

        if (path.exists()) {
            String[] upgradeDirectory = path.list();

            if (upgradeDirectory != null) {
                for (String x : upgradeDirectory) {
                    // A name that is not present counts as success, so the result is false only
                    // when an existing file cannot be deleted.
                    if (x.equals(sn)) {
                        return new File(path.getPath(), sn).delete();
                    }
                }
            }
        }
        return true;
    }

    /**
     * Deletes all available upgrade files assigned to the serial number prefix.
     *
     * @param c Application context
     * @param sn The serial of the device to delete the upgrade file for.
     */
    public static void deleteUpgradeFilesByPrefix(Context c, String sn) {
        File path = new File(c.getFilesDir(), "Upgrades");

        if (path.exists()) {
            String[] upgradeDirectory = path.list();

            if (upgradeDirectory != null) {
                for (String x : upgradeDirectory) {
                    // Only the exact serial before the first underscore matches. A serial that
                    // merely starts with sn is left alone.
                    if (sn.equals(UpgradeUtils.getFilePrefix(x))) {
                        new File(path.getPath(), x).delete();
                    }
                }
            }
        }
    }

    /**
     * Removes all upgrade files from the "Upgrades" directory.
     *
     * @param c Application context.
     */
    public static void cleanUpgradeFiles(Context c) {
        File path = new File(c.getFilesDir(), "Upgrades");

        if (path.exists()) {
            String[] upgradeDirectory = path.list();

            if (upgradeDirectory != null) {
                for (String x : upgradeDirectory) {
                    String sn = getFilePrefix(x);

                    // Recovery data and the serial-keyed preference are removed along with each
                    // file, so no stale entry refers to a deleted upgrade.
                    if (sn != null) {
                        removeRecoveryUpgrade(c, sn);
                        removePreference(c, sn);
                    }
                    File y = new File(path.getPath(), x);
                    if (y.delete()) {
                        Log.d("DBUG_TAG", String.format("Successfully deleted file: %s", y.getName()));
                    }
                }
            }
        }
    }

    /**
     * Stores the upgrade available response used to recover an upgrade.
     *
     * @param c              Application context
     * @param sn             Serial number of the device
     * @param upgradeDatum   {@link UpgradeAvailable} response to store.
     */
    public static void saveRecoveryUpgrade(Context c, String sn, UpgradeAvailable upgradeDatum) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
        String json = new Gson().toJson(upgradeDatum);

        editor.putString(String.format("%s_%s", RECOVERY_UPGRADE_SERIALNUMBER_SP_KEY, sn), json);
        editor.apply();
    }

    /**
     * Removes stored recovery upgrade data for the device.
     *
     * @param c  Application context
     * @param sn Device serial number.
     */
    public static void removeRecoveryUpgrade(Context c, String sn) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();

        editor.remove(String.format("%s_%s", RECOVERY_UPGRADE_SERIALNUMBER_SP_KEY, sn));
        editor.apply();
    }

    /**
     * Reports a stored pending upgrade completion for the device, then runs the callback.
     *
     * @param c              Application context.
     * @param upgradeManager Manager used to send the completion request.
     * @param sn             Device serial number.
     * @param r              Callback to execute, may be {@code null}.
     */
    public static void resumePendingUpgrade(Context c, UpgradeManager upgradeManager, String sn, Runnable r) {
        if (hasPendingUpgrade(c, sn)) {
            DeviceSnapshot rqst = loadPendingUpgrade(c, sn);

            if (rqst != null) {
                // The callback is handed to onUpgradeCompleted, which runs it. Returning here
                // stops it from running twice.
                upgradeManager.checkUpgradeCompleted(rqst, (upgradeCompleted, e) -> {
                    onUpgradeCompleted(sn, c, r, upgradeCompleted, e);
                });
                return;
            }
            // A key that exists but does not load is dropped, so it is not retried on every call.
            clearPendingUpgrade(c, sn);
        }
        if (r != null) {
            r.run();
        }
    }

    /**
     * Indicates whether upgrade downloads are restricted to Wifi.
     *
     * @param c Application context.
     * @return {@code true} if downloads should happen over wifi only or {@code false} otherwise.
     */
    public static boolean isWifiOnly(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        // Defaults to allowing any transport when the user never set it.
        return prefs.getBoolean(UPGRADE_WIFI_ONLY, false);
    }

    /**
     * Sets the application to download upgrades over Wifi only.
     *
     * @param c    Application context
     * @param size {@code true} to restrict downloads to Wifi.
     */
    public static void setWifiOnly(Context c, boolean size) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();

        editor.putBoolean(UPGRADE_WIFI_ONLY, size);
        editor.apply();
    }

    /**
     * Checks if wifi only has been selected and ensures Wifi is in use.
     *
     * @param c Application context.
     * @return {@code true} if the active network has a usable transport or {@code false} otherwise.
     */
    public static boolean isNetworkAvailable(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean result = false;
        Network network = (cm != null) ? cm.getActiveNetwork() : null;

        if (network != null) {
            NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
            if (networkCapabilities != null) {
                // Only Wi-Fi and cellular count. Other transports always give false, and without
                // an active network the result is also false.
                if (UpgradeUtils.isWifiOnly(c)) {
                    result = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                } else {
                    result = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                }
            }
        }
        return result;
    }
}
