/*
 * Keeps one shared, lazily created record of what the connected detector's firmware allows: its
 * version, the sweep bands and sweep definitions it uses, and a legacy switch that makes every
 * supports check true. The firmware version drives the band support checks, the choice of static
 * range table for a band lookup, channel remapping and the sweep mode. requestVersion chains three
 * asynchronous reads on a Connection: the version, then the sweep sections, then the default
 * sweeps. Each stage writes into the shared lists before the next read starts, and each path ends
 * in one reportResult call. This class changes the two lists only inside synchronized setters and
 * hands them out as copies.
 */
package app.io;

import android.os.Handler;
import android.os.Looper;

import app.alertdata.CStringField;
import app.band.BandRanges;
import app.band.IntRange;
import app.callbacks.Connection;
import app.radar.model.Band;
import app.radar.model.FrequencyStep;
import app.radar.model.ProfileData;
import app.radar.model.SweepDefinition;

import java.util.ArrayList;
import java.util.List;

// Firmware-dependent sweep data for the V1. Defaults are those for version 4.1; requestVersion
// replaces them with what a connected V1 reports.
public class V1Controller {
    public static V1Controller instance;
    /**
     * Builds a controller already loaded with the 4.10 defaults, so lookups work before any
     * detector is read.
     */
    public V1Controller() {
        maxSweepIndex = 0;
        // These lists are allocated once and then only cleared and refilled. getSweepBands returns
        // a copy, so code holding it keeps the bands as they were when it was taken.
        sweepDefinitions = new ArrayList<IntRange>(6);
        sweepBands = new ArrayList<IntRange>(2);
        legacyMode = false;
        // This must come after the lists are allocated. resetToDefaults reaches setSweepBands and
        // setSweepDefinitions, which clear those lists and would fail on null fields.
        this.resetToDefaults();
    }

    // Result callback, always invoked on the main thread. If error is non-null, it holds the
    // failure message.
    public interface SweepCallback {
         public abstract void onResult(double version, String error);
    }
    /**
     * Read and written only through synchronized accessors; the constructor sets it to 4.10.
     */
    public double firmwareVersion;
    /**
     * Set from the version's band count by applyVersion, or from the profile id by applySettings.
     */
    public int maxSweepIndex;
    public List<IntRange> sweepDefinitions;
    public List<IntRange> sweepBands;
    /**
     * When true, every supports check except supportsVolumeAdjustment returns true, whatever the
     * version.
     */
    public boolean legacyMode;
    // Set once a valid version has been read from the V1
    public volatile boolean versionRead = false;

    /**
     * Static synchronized, so it locks on the class and two threads calling first cannot create
     * two instances.
     */
    public synchronized static final V1Controller getInstance() {
        if (null == instance)
            instance = new V1Controller();
        return instance;
    }

    public void resetToDefaults() {
        setVersionRead(false);
        // The version is stored before applyVersion runs because applyVersion builds its sweep
        // definitions from getFirmwareVersion, not from its argument.
        setFirmwareVersion(4.10);
        applyVersion(4.10);
    }

    /**
     * The caller's list is not kept; only its element references are copied in. Range objects the
     * caller still holds therefore stay shared.
     */
    public synchronized void setSweepDefinitions(List<IntRange> sweepDefinitions) {
        this.sweepDefinitions.clear();
        this.sweepDefinitions.addAll(sweepDefinitions);
    }

    public synchronized void setVersionRead(boolean versionRead) {
        this.versionRead = versionRead;
    }

    // Load the active profile
    public void applySettings(final ProfileData profile) {
        maxSweepIndex = profile.profileId;
        // Update sweep bands from profile
        setSweepBands(profile.sweepBands);

        // Replace the sweep definitions with copies of the profile's
        final List<SweepDefinition> sweeps = profile.sweepDefinitions;
        // A null or empty profile list leaves the current sweep definitions unchanged; the sweep
        // bands are replaced in every case.
        if (null != sweeps) {
            if (!sweeps.isEmpty()) {
                final List<IntRange> ranges = new ArrayList<IntRange>(sweeps.size());
                for (int i = 0; i < sweeps.size(); i++) {
                    // Remember to use the cloned version.
                    ranges.add(sweeps.get(i).range.clone());
                }
                setSweepDefinitions(ranges);
            }
        }
    }
    public boolean usesNewSweeps() {
        return isNewSweepVersion(getFirmwareVersion());
    }

    public static boolean isNewSweepVersion(double version) {
        // Range checks delegate to BandRanges; when legacyMode is on, each supports method below
        // is true regardless of this result.
        return BandRanges.isAbove3_8945(version);
    }

    public boolean supportsKaBand() {
        return legacyMode || BandRanges.isAtLeast4_1036(getFirmwareVersion());
    }

    public boolean supportsKBand() {
        return legacyMode || BandRanges.isAtLeast4_1035Alt2(getFirmwareVersion());
    }

    public boolean supportsKuBand() {
        return legacyMode || BandRanges.isAtLeast4_1031(getFirmwareVersion());
    }

    public boolean supportsXBand() {
        return legacyMode || BandRanges.isAtLeast4_1031Alt(getFirmwareVersion());
    }

    public boolean supportsPopBand() {
        return legacyMode || BandRanges.isAtLeast4_1032(getFirmwareVersion());
    }

    public boolean supportsLegacyBand() {
        return legacyMode || BandRanges.isAtLeast4_1035(getFirmwareVersion());
    }

    public boolean supportsExtendedBands() {
        return legacyMode || BandRanges.isAtLeast4_1035Alt(getFirmwareVersion());
    }

    public int getSweepMode() {
        // Uses the effective version, so an unset version of 0 counts as 4.1 and gives 2. Example:
        // 3.8983 maps to 3.893, which is below 3.894, so the result is 0x11.
        if (getEffectiveVersion() < 3.894) {
            return 0x11;
        }
        return 2;
    }

    public boolean supportsAdvancedSweeps() {
        // Uses the raw firmware version rather than getEffectiveVersion. An unset version of 0 is
        // therefore not advanced here unless legacyMode is on.
        return legacyMode || getFirmwareVersion() >= 3.894;
    }

    public boolean isBelow3_8939() {
        return getFirmwareVersion() <= 3.8939;
    }

    /**
     * Keeps each step's range object, not a copy. A null list would throw after the existing bands
     * were cleared.
     */
    public synchronized void setSweepBands(List<FrequencyStep> sweeps) {
        sweepBands.clear();
        for (int i = 0; i < sweeps.size(); i++) {
            sweepBands.add(sweeps.get(i).range);
        }
    }

    public IntRange getSweepRangeForBand(app.band.Band band) {
        // Example for K: on 4.2 the hard-coded table gives 23900–24250; on 3.9 the fallback table
        // gives 24036–24272.
        if (isVersion41OrLater()) {
            return getHardCodedSweepRange(band);
        }
        return getFallbackSweepRange(band);
    }

    public synchronized void setFirmwareVersion(double firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setLegacyMode(boolean legacy) {
        // Acts only on a real change. Turning legacy on wipes read data back to the 4.10 defaults
        // and clears versionRead; turning it off keeps whatever is loaded.
        if (legacyMode != legacy) {
            legacyMode = legacy;
            if (legacy) {
                resetToDefaults();
            }
        }
    }

    public void applyVersion(double version) {
        // The bands and band count follow the argument, while the definitions follow the stored
        // firmware version. Callers that want both to match set the version first, as
        // resetToDefaults does.
        maxSweepIndex = BandRanges.getBandCount(version);
        // Sweep bands for the given version
        setSweepBands(BandRanges.getIndexedRanges(version));
        // Sweep definitions for the current firmware version
        setSweepDefinitions(BandRanges.rangesFor(getFirmwareVersion()));
    }

    // Default ranges of the band's sections.
    public static List<IntRange> getBandRanges(Band band) {
        final List<IntRange> ranges = new ArrayList<IntRange>();
        // Takes the radar-model Band and maps it onto app.band sections. Ka expands to three
        // ranges; any value not listed yields an empty list.
        switch(band) {
            case X:
                ranges.add(BandRanges.rangeOf(app.band.Band.X));
                break;
            case Ku:
                ranges.add(BandRanges.rangeOf(app.band.Band.Ku));
                break;
            case K:
                ranges.add(BandRanges.rangeOf(app.band.Band.K));
                break;
            case Ka:
                ranges.add(BandRanges.rangeOf(app.band.Band.Ka_Lo));
                ranges.add(BandRanges.rangeOf(app.band.Band.Ka_Mid));
                ranges.add(BandRanges.rangeOf(app.band.Band.Ka_Hi));
                break;
        }
        return ranges;
    }

    /**
     * Passes usesSmallArrows and RS through to getSweepRange as onlyOne and shortRange. The result
     * holds three entries for Ka, one for X, Ku or K, and none otherwise.
     */
    public List<IntRange> getBandSweepRanges(Band band, boolean usesSmallArrows, boolean RS) {
        final List<IntRange> ranges = new ArrayList<IntRange>();
        switch(band) {
            case X:
                ranges.add(getSweepRange(app.band.Band.X, usesSmallArrows, RS));
                break;
            case Ku:
                ranges.add(getSweepRange(app.band.Band.Ku, usesSmallArrows, RS));
                break;
            case K:
                ranges.add(getSweepRange(app.band.Band.K, usesSmallArrows, RS));
                break;
            case Ka:
                // Ka is split into its low, mid and high sections.
                ranges.add(getSweepRange(app.band.Band.Ka_Lo, usesSmallArrows, RS));
                ranges.add(getSweepRange(app.band.Band.Ka_Mid, usesSmallArrows, RS));
                ranges.add(getSweepRange(app.band.Band.Ka_Hi, usesSmallArrows, RS));
                break;
        }
        return ranges;
    }

    public List<IntRange> getSweepDefinitions() {
        List<IntRange> definitions;
        // The copy is taken under the same lock as setSweepDefinitions, so it never sees a
        // half-cleared list.
        synchronized(this) {
            definitions = new ArrayList<IntRange>(this.sweepDefinitions);
        }
        return definitions;
    }

    public synchronized List<IntRange> getSweepBands() {
        // The copy is made under the lock, so callers can iterate it while setSweepBands runs.
        return new ArrayList<IntRange>(sweepBands);
    }

    public synchronized List<IntRange> getDefaultSweepDefinitions() {
        // Always a table answer for the stored version, even when definitions read from the
        // detector are loaded.
        return BandRanges.rangesFor(getFirmwareVersion());
    }

    // Seconds the V1 is given to store written sweeps before the write is reported done. The code
    // names no per-firmware value, so one second is used for all.
    public int getSweepDelaySeconds() {
        return 1;
    }

    public int getMaxSweepIndex() {
        return maxSweepIndex;
    }

    public synchronized double getFirmwareVersion() {
        return firmwareVersion;
    }

    // Sweep range for the band, from the 4.1+ table or the older one depending on the firmware version.
    public IntRange getSweepRange(app.band.Band band, boolean onlyOne, boolean shortRange) {
        // Example for K with onlyOne true and shortRange false: on 4.2 the result is 23900–24250;
        // on 3.9 the legacy table also gives 23900–24250; on 3.8 it gives 24050–24250.
        if (isVersion41OrLater()) {
            return getDefaultSweepRange(band, onlyOne, shortRange, getFirmwareVersion());
        }
        return getLegacySweepRange(band, onlyOne, shortRange, getFirmwareVersion());
    }

    // On firmware 4.1 and later, channels 2-4 move up by one and channels 5-6 by two;
    // other channels are unchanged.
    public int remapChannel(int channel) {
        // Example on 4.1 or later: 3 becomes 4 and 6 becomes 8. On older firmware, case 2 falls
        // through into the 5–6 check, which also fails, so the channel comes back unchanged.
        switch (channel) {
            case 2:case 3:case 4:
                if (isVersion41OrLater()) {
                    return channel + 1;
                }
            case 5:case 6:
                if (isVersion41OrLater()) {
                    return channel + 2;
                }
        }
        return channel;
    }

    public double getEffectiveVersion() {
        final double v = getFirmwareVersion();
        // An unset version counts as 4.1
        if (v == 0) return 4.1;
        // These versions are treated as 3.893
        if (v == 3.8982 || v == 3.8983 || v == 3.8984) return 3.893;
        return v;
    }
    
    public boolean isVersion41OrLater() {
        return getFirmwareVersion() >= 4.1;
    }
    
    public static double roundVersion(double version) {
        // Example: 4.12 gives 4.0 and 3.89 gives 3.0. Values from 4.0 up to just below 4.1 are
        // floored to 4.0 as well.
        return version >= 4.1 ? 4.0 : Math.floor(version);
    }
    
    public static boolean isV4Series(double version) {
        // Both bounds are inclusive, so 4.1 and 4.9999 qualify but 5.0 does not.
        return 4.1 <= version && version <= 4.9999;
    }

    public boolean isVersionNotSet() {
        return BandRanges.isUnsetVersion(getFirmwareVersion());
    }

    public synchronized boolean isVersionRead() {
        return versionRead;
    }

    // Reads the version, sweep sections and default sweeps from the V1, then reports the result
    // on the main thread.
    public void requestVersion(final Connection connection, final SweepCallback callback) {
        // The not-connected case reports on the caller's thread if that is the main thread, before
        // any read is issued.
        if (connection.isConnected() == false) {
            reportResult(callback, 0.0, "Not connected to a V1.");
            return;
        }
        DebugLog.logDebug("VersionUtility", "Requesting the v1 version");
        connection.readVersion(connection.getAddress(), (result, error) -> {
            final String response = (String) result;
            if (error != null) {
                reportResult(callback, 0.0, "V1 initialization failed: " + error);
            } else if (response.isEmpty() || response.charAt(0) != 'V') {
                reportResult(callback, 0.0, "V1 initialization failed: invalid version received from V1.");
            } else {
                // The parsed version is stored before the sweep reads, so the fallbacks in the
                // later stages look up tables for this version.
                final double v = CStringField.parseValue(response);
                setFirmwareVersion(v);
                // The version-read flag is set as soon as a valid version is read, before the sweep
                // data arrives.
                setVersionRead(true);
                DebugLog.logDebug("VersionUtility", "Requesting the sweep sections");
                // Read what the v1 detects as frequency sweeps
                connection.requestSweepSections((sections, sectionsError) -> {
                    if (sectionsError != null) {
                        // Fall back to the sweep bands known for this version
                        setSweepBands(BandRanges.getIndexedRanges(v));
                    } else {
                        setSweepBands((List<FrequencyStep>) sections);
                    }
                    // Request what the V1 appears to be set for default sweeps
                    requestDefaultSweeps(v, connection, callback);
                });
            }
        });
    }

    public final void reportResult(final SweepCallback callback, final double version, final String error) {
        if (error != null) {
            DebugLog.logDebug("VersionUtility", error);
        }
        // Ensure we always pass back on the UI thread
        if (Looper.getMainLooper() == Looper.myLooper()) {
            callback.onResult(version, error);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> {
                callback.onResult(version, error);
            });
        }
    }

    public final void requestDefaultSweeps(final double version, final Connection connection, final SweepCallback callback) {
        // Firmware that passes this check is asked for its own defaults; anything else gets the
        // static table immediately, with no detector round trip.
        if (shouldUseDefaultSweeps(version)) {
            DebugLog.logDebug("VersionUtility", "Requesting the default sweep definitions");
            connection.requestDefaultSweeps((result, error) -> {
                final List<SweepDefinition> defaultSweeps = (List<SweepDefinition>) result;

                if (error != null) {
                    // A failed read falls back to the table and still reports a null error, so the
                    // caller sees success with the version.
                    setSweepDefinitions(BandRanges.rangesFor(getFirmwareVersion()));
                    reportResult(callback, version, null);
                } else {
                    final List<IntRange> ranges = new ArrayList<IntRange>();
                    for (int i = 0; i < defaultSweeps.size(); i++) {
                        // The range objects from the reply are stored as they are, without the
                        // cloning that applySettings does.
                        ranges.add(defaultSweeps.get(i).range);
                    }
                    setSweepDefinitions(ranges);
                    reportResult(callback, version, null);
                }
            });
        } else {
            DebugLog.logDebug("VersionUtility", "Using hard coded sweep definitions");
            setSweepDefinitions(BandRanges.rangesFor(getFirmwareVersion()));
            reportResult(callback, version, null);
        }
    }

    public static boolean shouldUseDefaultSweeps(double version) {
        return BandRanges.isAbove4_1026(version);
    }

    /**
     * Sweep ranges for each band on firmware before 4.1.
     */
    public static IntRange getLegacySweepRange(final app.band.Band band, final boolean useInnerX,
            final boolean usePopRange, final double version) {
        // X, Ku and POP always come from the fallback table. K and the Ka sections vary with the
        // flags and the version; the Ka sections are empty below 3.89.
        switch (band) {
            case X: {
                return getFallbackSweepRange(app.band.Band.X);
            }
            case Ku: {
                return getFallbackSweepRange(app.band.Band.Ku);
            }
            case K: {
                if (useInnerX) {
                    if (usePopRange) {
                        return (version < 3.894 ? new IntRange(24036, 24272) : new IntRange(23900, 24272));
                    } else {
                        return (version < 3.894 ? new IntRange(24050, 24250) : new IntRange(23900, 24250));
                    }
                } else {
                    // Without useInnerX, K is 24036–24272 on every version.
                    return (version < 3.894 ? new IntRange(24036, 24272) : new IntRange(24036, 24272));
                }
            }
            case Ka: {
                // The narrower Ka limits apply only when useInnerX is set and usePopRange is not.
                // Example on 3.9: Ka gives 33700–35550 instead of 33400–36000.
                if (useInnerX && !usePopRange) {
                    return (version >= 3.89 ? new IntRange(33700, 35550) : new IntRange());
                } else {
                    return (version >= 3.89 ? new IntRange(33400, 36000) : new IntRange());
                }
            }
            case Ka_Hi: {
                if (useInnerX && !usePopRange) {
                    return (version >= 3.89 ? new IntRange(35101, 35550) : new IntRange());
                } else {
                    return (version >= 3.89 ? new IntRange(35101, 36000) : new IntRange());
                }
            }
            case Ka_Mid: {
                return (version >= 3.89 ? new IntRange(34301, 35100) : new IntRange());
            }
            case Ka_Lo: {
                if (useInnerX && !usePopRange) {
                    return (version >= 3.89 ? new IntRange(33700, 34300) : new IntRange());
                } else {
                    return (version >= 3.89 ? new IntRange(33400, 34300) : new IntRange());
                }
            }
            case POP: {
                return getFallbackSweepRange(app.band.Band.POP);
            }
            case No_Band: {
                return new IntRange();
            }
        }
        return new IntRange();
    }

    /**
     * Sweep ranges for each band on firmware 4.1 and later.
     */
    public static IntRange getDefaultSweepRange(final app.band.Band band, final boolean useInnerX,
            final boolean usePopRange, final double version) {
        // Only K depends on the flags: usePopRange gives 23908–24252; otherwise useInnerX gives
        // 23900–24250 and plain gives 24050–24250. No_Band and unlisted bands fall to the empty
        // range.
        switch (band) {
            case X: {
                return new IntRange(10500, 10550);
            }
            case Ku: {
                return new IntRange(13400, 13500);
            }
            case K: {
                if (!usePopRange) {
                    if (useInnerX) {
                        return new IntRange(23900, 24250);
                    }
                    return new IntRange(24050, 24250);
                }
                return new IntRange(23908, 24252);
            }
            case Ka: {
                return new IntRange(33398, 36002);
            }
            case Ka_Hi: {
                return new IntRange(35101, 36002);
            }
            case Ka_Mid: {
                return new IntRange(34301, 35100);
            }
            case Ka_Lo: {
                return new IntRange(33398, 34300);
            }
            case POP: {
                return new IntRange(33700, 33900);
            }
        }
        return new IntRange();
    }

    public static IntRange getHardCodedSweepRange(final app.band.Band band) {
        // Differs from the fallback table only for X, Ku and K; the Ka sections and POP are
        // identical in both.
        switch (band) {
            case X: {
                return new IntRange(10500, 10550);
            }
            case Ku: {
                return new IntRange(13400, 13500);
            }
            case K: {
                return new IntRange(23900, 24250);
            }
            case Ka: {
                return new IntRange(33400, 36000);
            }
            case Ka_Hi: {
                return new IntRange(35101, 36000);
            }
            case Ka_Mid: {
                return new IntRange(34301, 35100);
            }
            case Ka_Lo: {
                return new IntRange(33400, 34300);
            }
            case POP: {
                return new IntRange(33700, 33900);
            }
            case No_Band: {
                return new IntRange();
            }
        }
        return new IntRange();
    }

    public static IntRange getFallbackSweepRange(final app.band.Band band) {
        switch (band) {
            case X: {
                return new IntRange(10477, 10566);
            }
            case Ku: {
                return new IntRange(13394, 13512);
            }
            case K: {
                return new IntRange(24036, 24272);
            }
            case Ka: {
                return new IntRange(33400, 36000);
            }
            case Ka_Hi: {
                return new IntRange(35101, 36000);
            }
            case Ka_Mid: {
                return new IntRange(34301, 35100);
            }
            case Ka_Lo: {
                return new IntRange(33400, 34300);
            }
            case POP: {
                return new IntRange(33700, 33900);
            }
            case No_Band: {
                return new IntRange();
            }
        }
        return new IntRange();
    }

    /**
     * Whether the detector's volume can be set from the app. The code names no level for it, so
     * the earliest 4.1 firmware level it knows (the one that reports its own default sweeps) is
     * taken.
     */
    public boolean supportsVolumeAdjustment() {
        return BandRanges.isAbove4_1026(getFirmwareVersion());
    }
}
