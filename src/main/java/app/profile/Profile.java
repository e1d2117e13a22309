/*
 * Holds one detector profile and moves it between JSON files, Parcels and deep copies. It carries
 * a byte table, firmware and format versions, slot, name, logic mode, sweep ranges, band alerts
 * and the ProfileData settings. A single Gson built at class load sends the profile and its parts
 * through custom type adapters. saveToFilesDir and saveToDirectory write that JSON to a file named
 * after the profile, and fromJson reads it back. buildCurve turns the byte table into DeviceFlags,
 * which matches consults to decide whether sweep ranges take part in the comparison.
 */
package app.profile;

import app.alerts3.AlertProfile;
import app.alerts3.FrequencyBandAlerts;
import app.band.IntRange;
import app.io.V1Controller;
import app.json.adapters.CustomBoxesAdapter;
import app.json.adapters.HexByteArrayAdapter;
import app.json.adapters.MuteBoxAdapter;
import app.json.adapters.ProfileAdapter;
import app.json.adapters.SavvySettingsAdapter;
import app.json.adapters.SweepRangeAdapter;
import app.logic.LogicMode;
import app.radar.model.AutoMuteController;
import app.radar.model.DeviceFlags;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class Profile implements Parcelable {

    /**
     * Configured once in the static block below and shared by toJson and fromJson.
     */
    public static final Gson serializer;

    static {
        GsonBuilder sb = new GsonBuilder();
        sb.registerTypeAdapter(Profile.class, new ProfileAdapter());
        sb.registerTypeAdapter(FrequencyBandAlerts.class, new CustomBoxesAdapter());
        sb.registerTypeAdapter(AlertProfile.class, new MuteBoxAdapter());
        sb.registerTypeAdapter(IntRange.class, new SweepRangeAdapter());
        // The hierarchy registrations also cover subclasses of ProfileData, and below, every
        // byte[] is handled by HexByteArrayAdapter.
        sb.registerTypeHierarchyAdapter(ProfileData.class, new SavvySettingsAdapter());

        HexByteArrayAdapter hbaa = new HexByteArrayAdapter();

        sb.registerTypeHierarchyAdapter(byte[].class, hbaa);

        serializer = sb.create();
    }

    public static final Creator<Profile> CREATOR = new Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel in) {
            return new Profile(in);
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };

    public String formatVersion;
    public String label;
    public double firmwareVersion;
    public int slot;
    public String name;
    public boolean active, valid;
    public boolean darkMode, alertPersistence;
    public LogicMode logicType;
    public long timestamp;
    public byte[] tableData;
    public List<IntRange> intervals;
    public FrequencyBandAlerts parameters;
    public ProfileData settings;

    public Profile() {
        // Defaults to firmware 4.1 with no data and no sweeps, so the byte table stays all 0xFF
        // and the logic mode becomes AdvancedLogic.
        this(4.1, "New Profile", null, null);
    }

    /**
     * Deep copy: the byte table goes into a fresh array, and settings, parameters and each
     * interval are cloned, so edits to the copy do not reach the source. formatVersion is reset to
     * "2", label and timestamp are not copied. The source's settings, parameters and intervals
     * must be non-null.
     */
    public Profile(Profile other) {
        this.formatVersion = "2";
        this.name = other.name;
        this.slot = other.slot;
        this.firmwareVersion = other.getFirmwareVersion();
        // Must exist before setData, which copies into this array and takes its length from it.
        tableData = new byte[6];
        this.logicType = other.logicType;
        setData(other.getData());
        this.settings = other.settings.clone();
        this.parameters = other.parameters.clone();
        this.intervals = new ArrayList<>();
        for (int i = 0; i < other.intervals.size(); i++) {
            this.intervals.add(other.intervals.get(i).clone());
        }
        this.active = other.active;
        this.valid = other.valid;
        this.darkMode = other.darkMode;
        this.alertPersistence = other.alertPersistence;
    }

    /**
     *
     * @param firmwareVersion Firmware version
     * @param name the name of the profile
     */
    public Profile(double firmwareVersion, String name, byte[] data, List<IntRange> sweepIntervals) {
        this.formatVersion = "2";
        this.firmwareVersion = firmwareVersion;

        settings = new ProfileData();
        settings.thresholdOverride = false;
        settings.unitConversion = true;
        settings.unmuteEnabled = true;
        settings.speedThreshold = 55;

        intervals = new ArrayList<>();

        this.name = name;

        tableData = new byte[6];

        // Every byte starts at 0xFF; setData overwrites them only when data is non-null.
        Arrays.fill(tableData, (byte) 0xFF);
        setData(data);
        intervals.clear();
        if(sweepIntervals != null) {
            for(IntRange range : sweepIntervals) {
                intervals.add(range.clone());
            }
        }

        // Firmware 4.1 or later selects AdvancedLogic, so 4.0 gives AllBogeysKKa and 4.1 gives
        // AdvancedLogic.
        logicType = firmwareVersion  >= 4.1 ? LogicMode.AdvancedLogic : LogicMode.AllBogeysKKa;
        // The starting active state of every band alert comes from DeviceFlags.checkFlags over the
        // table and firmware version just set.
        boolean defaultActive = DeviceFlags.checkFlags(tableData, this.firmwareVersion);
        parameters = new FrequencyBandAlerts();
        parameters.setAllActive(defaultActive);

        valid = true;
        active = false;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone
     * misreads every later field. A logic value of -1 means no mode, otherwise it indexes
     * LogicMode.values().
     */
    public Profile(Parcel in) {
        formatVersion = in.readString();
        label = in.readString();
        firmwareVersion = in.readDouble();
        slot = in.readInt();
        name = in.readString();
        active = in.readByte() != 0;
        valid = in.readByte() != 0;
        final int logic = in.readInt();
        logicType = logic == -1 ? null : LogicMode.values()[logic];
        timestamp = in.readLong();
        tableData = in.createByteArray();
        intervals = in.createTypedArrayList(IntRange.CREATOR);
        parameters = in.readParcelable(FrequencyBandAlerts.class.getClassLoader());
        settings = in.readParcelable(ProfileData.class.getClassLoader());
        darkMode = in.readByte() != 0;
        alertPersistence = in.readByte() != 0;
    }

    public static File saveToFilesDir(Context context, Profile profile) {
        // Creates the profiles folder under the app's files directory when missing; if that fails,
        // saveToDirectory finds no directory and returns null.
        File dir = new File(context.getFilesDir(), "profiles");
        if (!dir.exists()) {
            dir.mkdir();
        }
        return saveToDirectory(dir, profile);
    }

    public static File saveToDirectory(File dir, Profile profile) {
        if (dir != null && dir.isDirectory()) {
            // Keep only letters, digits and whitespace for the file name
            String safeName = profile.getName().replaceAll("[^a-zA-Z0-9\\s]", "");
            try {
                // A profile named "City #2" is written to "City 2Profile.v1c". Names that reduce
                // to the same text share one file, and FileWriter replaces its contents.
                File file = new File(dir, safeName + "Profile.v1c");
                file.createNewFile();
                FileWriter fileWriter = new FileWriter(file);
                BufferedWriter writer = new BufferedWriter(fileWriter);
                // Writes one JSON line plus a newline. If toJson returns null, string
                // concatenation writes the text "null".
                writer.write(toJson(profile) + "\n");
                writer.close();
                return file;
            } catch (IOException ex) {
                ex.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public static String toJson(Profile profile) {
        try {
            // Any serialization exception is printed and turned into a null result, so callers
            // must check for null.
            return serializer.toJson(profile, Profile.class);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static Profile fromJson(BufferedReader reader) {
        try {
            // Any parse exception is printed and turned into a null result.
            return serializer.fromJson(reader, Profile.class);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public void setSettings(ProfileData settings) {
        // Copies values into the existing settings object rather than replacing it, so anyone
        // holding that object sees the change.
        this.settings.copyFrom(settings);
    }

    public void setData(byte[] data) {
        // Null leaves the table unchanged. Otherwise exactly tableData.length bytes are copied, so
        // data must be at least that long and extra bytes are ignored.
        if (data == null) return;
        System.arraycopy(data, 0, tableData, 0, tableData.length);
    }

    public void setFirmwareVersion(double firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
        // The byte table is rewritten for the new version by DeviceFlags.writeFlags, keeping it in
        // step with firmwareVersion.
        DeviceFlags.writeFlags(tableData, firmwareVersion);
    }

    public void setFormatVersion(String formatVersion) {
        this.formatVersion = formatVersion;
    }

    public Profile clone() {
        return new Profile(this);
    }

    public FrequencyBandAlerts getParameters() {
        return parameters;
    }

    public int describeContents() {
        return 0;
    }

    public List<IntRange> getIntervals() {
        return intervals;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Profile profile = (Profile) o;

        // Compares every field except formatVersion, label and timestamp; doubles go through
        // Double.compare.
        return Double.compare(profile.firmwareVersion, firmwareVersion) == 0 && slot == profile.slot && active == profile.active && valid == profile.valid && darkMode == profile.darkMode && alertPersistence == profile.alertPersistence && logicType == profile.logicType && Objects.equals(name, profile.name) && Arrays.equals(tableData, profile.tableData) && Objects.equals(intervals, profile.intervals) && Objects.equals(parameters, profile.parameters) && Objects.equals(settings, profile.settings);
    }

    /**
     * Keeps ranges that overlap clipBounds, trimmed to it, and drops those that only touch or lie
     * outside. With bounds 10–20: 12–15 stays, 5–15 becomes 10–15, 5–25 becomes 10–20 through
     * Math.min, 15–25 becomes 15–20, and 5–10 and 25–30 are dropped. Ranges kept whole are the
     * stored objects, not copies.
     */
    public List<IntRange> clipIntervals(IntRange clipBounds) {
        List<IntRange> intervals = new ArrayList<>();
        for (int i = 0, iend = this.intervals.size(); i < iend; i++) {
            IntRange range = this.intervals.get(i);
            if (range.low >= clipBounds.low && range.high <= clipBounds.high) {
                intervals.add(range); // Entirely within the bounds
            } else if (range.high > clipBounds.low && range.low < clipBounds.low) {
                intervals.add(new IntRange(clipBounds.low, Math.min(range.high, clipBounds.high))); // Segment from left
            } else if (range.low < clipBounds.high && range.high > clipBounds.high) {
                // Segment from right: starts inside the bounds and runs past the upper one.
                intervals.add(new IntRange(range.low, clipBounds.high));
            }
        }
        return intervals;
    }

    public LogicMode getLogicType() {
        return logicType;
    }

    public String getName() {
        return name;
    }

    public int getSlot() {
        return slot;
    }

    public ProfileData getSettings() {
        return settings;
    }

    public byte[] getData() {
        return tableData;
    }

    public DeviceFlags buildCurve() {
        return DeviceFlags.create(getFirmwareVersion(), tableData);
    }

    public double getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getFormatVersion() {
        return formatVersion;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isFactoryDefault() {
        return "Factory Default Profile".equals(getName());
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Firmware versions are compared after V1Controller.roundVersion and byte tables byte by byte.
     * Sweep ranges count only when this profile's flags call for them, and settings only when
     * checkDataOnly is false.
     */
    public boolean matches(Profile profile, boolean checkDataOnly) {
        if (V1Controller.roundVersion(firmwareVersion) != V1Controller.roundVersion(profile.firmwareVersion)) {
            return false;
        }
        if (!Arrays.equals(tableData, profile.tableData)) {
            return false;
        }

        final DeviceFlags fromDevice = buildCurve();
        // An AutoMuteController decides by its auto-mute state; any other DeviceFlags decides by
        // isSpeedOff.
        final boolean comparingSweeps = fromDevice instanceof AutoMuteController ? ((AutoMuteController) fromDevice).isAutoMuteActive() : fromDevice.isSpeedOff();

        if (comparingSweeps) {
            List<IntRange> uploadedIntervals = getIntervals();
            // Unset ranges are ignored on both sides. The set ones must be equal in number, and
            // each set range here must be found in the candidate list through IntRange.equals.
            int count = 0;
            for (int i = 0; i < uploadedIntervals.size(); i++) {
                IntRange range = uploadedIntervals.get(i);
                if (!range.isUnset()) count++;
            }

            List<IntRange> candIntervals = profile.getIntervals();
            int count2 = 0;
            for (int i = 0; i < candIntervals.size(); i++) {
                IntRange range = candIntervals.get(i);
                if (!range.isUnset()) count2++;
            }

            if (count != count2) return false;

            for (int i = 0; i < uploadedIntervals.size(); i++) {
                IntRange range = uploadedIntervals.get(i);
                if (!range.isUnset() && !candIntervals.contains(range)) {
                    return false;
                }
            }
        }

        // With checkDataOnly the settings are skipped; otherwise ProfileData.isEquivalent decides.
        if (checkDataOnly) {
            return true;
        } else {
            return settings.isEquivalent(profile.settings);
        }
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String toString() {
        return getName();
    }

    public void applyParameters(FrequencyBandAlerts from2) {
        // Copies into the existing alerts object rather than replacing it.
        parameters.copyFrom(from2);
    }

    public void setIntervals(List<IntRange> intervals) {
        // Refills the existing list with clones of the given ranges, so later edits to the
        // caller's list do not reach this profile; null just clears it.
        this.intervals.clear();
        if(intervals != null) {
            for(int i = 0, iend = intervals.size(); i < iend; i++) {
                this.intervals.add(intervals.get(i).clone());
            }
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Order must match the Parcel constructor exactly; a null logicType is written as -1 so the
     * reader can restore null.
     */
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(formatVersion);
        parcel.writeString(label);
        parcel.writeDouble(firmwareVersion);
        parcel.writeInt(slot);
        parcel.writeString(name);
        parcel.writeByte(active ? (byte) 1 : (byte) 0);
        parcel.writeByte(valid ? (byte) 1 : (byte) 0);
        parcel.writeInt(logicType == null ? -1 : logicType.ordinal());
        parcel.writeLong(timestamp);
        parcel.writeByteArray(tableData);
        parcel.writeTypedList(intervals);
        parcel.writeParcelable(parameters, i);
        parcel.writeParcelable(settings, i);
        parcel.writeByte(darkMode ? (byte) 1 : (byte) 0);
        parcel.writeByte(alertPersistence ? (byte) 1 : (byte) 0);
    }

    public void setTimestamp(long ts) {
        timestamp = ts;
    }

    public void setLogicType(LogicMode mode) {
        logicType = mode;
    }

    public void setName(String name) {
        this.name = name;
    }
    public boolean isDarkMode() { return darkMode; }
    public void setDarkMode(boolean darkMode) { this.darkMode = darkMode; }
    public boolean isAlertPersistence() { return alertPersistence; }
    public void setAlertPersistence(boolean alertPersistence) { this.alertPersistence = alertPersistence; }
    /** Dark mode is the detector's display switched off. */
    public boolean isDisplayOff() { return darkMode; }
    /** The factory default is never stored or listed among the recent profiles. */
    public boolean isTemporary() { return isFactoryDefault(); }

    // Names the callers use for the members above.
    public static File writeToFile(Context context, Profile profile) { return saveToFilesDir(context, profile); }
    public FrequencyBandAlerts getAlerts() { return getParameters(); }
    public FrequencyBandAlerts getBandAlerts() { return getParameters(); }
    public FrequencyBandAlerts getFrequencyBandAlerts() { return getParameters(); }
    public FrequencyBandAlerts getCustomBoxes() { return getParameters(); }
    public FrequencyBandAlerts getBandProfiles() { return getParameters(); }
    public void setBandAlerts(FrequencyBandAlerts alerts) { applyParameters(alerts); }
    public void setFrequencyBandAlerts(FrequencyBandAlerts alerts) { applyParameters(alerts); }
    public void setCustomBoxes(FrequencyBandAlerts alerts) { applyParameters(alerts); }
    public byte[] getUserBytes() { return getData(); }
    public void setUserBytes(byte[] data) { setData(data); }
    public DeviceFlags getDeviceFlags() { return buildCurve(); }
    public DeviceFlags getProfileMode() { return buildCurve(); }
    public DeviceFlags getFlags() { return buildCurve(); }
    public LogicMode getLogicMode() { return getLogicType(); }
    public LogicMode getMode() { return getLogicType(); }
    public void setLogicMode(LogicMode mode) { setLogicType(mode); }
    public List<IntRange> getSweeps() { return getIntervals(); }
    public List<IntRange> getCustomSweeps() { return getIntervals(); }
    public List<IntRange> getCustomSweep() { return getIntervals(); }
    /**
     * Unlike the other sweep getters, this returns a newly built clipped list rather than the
     * stored intervals.
     */
    public List<IntRange> getSweepRanges(IntRange clipBounds) { return clipIntervals(clipBounds); }
    public void setCustomSweeps(List<IntRange> ranges) { setIntervals(ranges); }
    public void setCustomSweep(List<IntRange> ranges) { setIntervals(ranges); }
    public void setBandRanges(List<IntRange> ranges) { setIntervals(ranges); }
    public void setCapabilities(List<IntRange> ranges) { setIntervals(ranges); }
    public ProfileData getSavvySettings() { return getSettings(); }
    public void setSavvySettings(ProfileData data) { setSettings(data); }
    public void setSavvyStatus(ProfileData data) { setSettings(data); }
    public void setProfileData(ProfileData data) { setSettings(data); }
    public int getId() { return getSlot(); }
    public void setId(int id) { setSlot(id); }
    public void setIndex(int index) { setSlot(index); }
    public void setLastUpdated(long ts) { setTimestamp(ts); }
    public boolean isDefault() { return isFactoryDefault(); }
    public double getVersion() { return getFirmwareVersion(); }
    /**
     * The double overload sets the firmware version and rewrites the byte table, while the String
     * overload below sets only the format version.
     */
    public void setVersion(double version) { setFirmwareVersion(version); }
    public void setVersion(String version) { setFormatVersion(version); }
    public double getV1Version() { return getFirmwareVersion(); }
    public void setV1Version(double version) { setFirmwareVersion(version); }
}
