/*
 * Adapts a saved profile to the firmware of the connected device. transformProfile returns the
 * profile itself when both versions round to the same group; otherwise it copies the profile, maps
 * its flag bits between the older and newer flag layouts, and calls transformRules to fit the
 * profile's intervals into the device's current sweep bands. In the cases noted below, warning
 * receives the msg_transform_unmuted text, which callers read through getWarning.
 */
package app.io;

import android.content.Context;

import com.talvero.R;
import app.band.IntRange;
import app.profile.Profile;
import app.radar.model.AutoMuteController;
import app.radar.model.DeviceFlags;
import app.radar.model.LegacyDeviceFlags;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ProfileTransformer {

    /**
     * Keeps its last value across calls; only the constructor sets it back to null.
     */
    public String warning;

    public ProfileTransformer() {
        this.warning = null;
    }

    /**
     * Returns {band holding current.low, band holding current.high}, with null where no band holds
     * that end; when several bands hold an end, the last one in the list wins. Example: current
     * [10,30] against bands [0,20] and [25,40] gives {[0,20], [25,40]}.
     */
    public static IntRange[] findMatches(IntRange current, List<IntRange> ranges) {
        IntRange low = null, high = null;
        int size = ranges.size();
        for (int t = 0; t < size; ++t) {
            IntRange range = ranges.get(t);
            if (range.contains(current.low)) {
                low = range;
            }
            if (range.contains(current.high)) {
                high = range;
            }
        }
        return new IntRange[]{low, high};
    }

    public static boolean isUnmatched(IntRange[] matches) {
        return matches[0] == null && matches[1] == null;
    }

    public static boolean isOnlyFirstMatched(IntRange[] matches) {
        return matches[0] != null && matches[1] == null;
    }

    public static boolean isOnlyLastMatched(IntRange[] matches) {
        return matches[0] == null && matches[1] != null;
    }

    /**
     * Also true when both entries are null, which is why callers test isUnmatched first.
     */
    public static boolean areMatchesEqual(IntRange[] matches) {
        return Objects.equals(matches[0], matches[1]);
    }

    /**
     *
     * @param from the original Profile object
     * @param to the profile that receives the transformed rules
     * @param controller to get the current rules from
     * @return false if the rules were changed, true if they weren't
     */
    public static boolean transformRules(Profile from, Profile to, V1Controller controller) {

        // The result may hold at most getMaxSweepIndex() + 1 intervals.
        final int currentSweepsLimit = controller.getMaxSweepIndex() + 1;
        int currentSweepIndex = 0;

        final List<IntRange> newIntervals = new ArrayList<>();
        final List<IntRange> currentSweeps = controller.getSweepBands();
        final List<IntRange> importedSweeps = new ArrayList<>();

        List<IntRange> importedIntervals = from.getIntervals();
        for (int t = 0; t < importedIntervals.size(); ++t) {
            IntRange each = importedIntervals.get(t);
            // Null and unset entries are dropped, and the rest are cloned before any edits below.
            if (each != null && !each.isUnset()) {
                importedSweeps.add(each.clone());
            }
        }

        boolean allUnchanged = true;

        // When moving from firmware below 4.1 to 4.1 or later, a fixed interval goes first in the
        // result and uses one slot.
        if (controller.getFirmwareVersion() >= 4.1
                && from.getFirmwareVersion() < 4.1) {
            newIntervals.add(new IntRange(23910, 24250));
            currentSweepIndex += 1;
        }

        for (int k = 0; k < importedSweeps.size(); ++k) {

            final IntRange importedInterval = importedSweeps.get(k).clone();
            final IntRange[] matches = findMatches(importedInterval, currentSweeps);

            if (isUnmatched(matches)) { // no match, the interval will be omitted
                allUnchanged = false;
            } else if (areMatchesEqual(matches)) { // both ends fall into the same current interval
                // Example: with getMaxSweepIndex() 5 the limit is 6; once six intervals are
                // placed, the next matched interval ends the loop and every imported interval
                // after it is dropped.
                if (currentSweepsLimit <= currentSweepIndex) {
                    allUnchanged = false;
                    break;
                }
                newIntervals.add(importedInterval);
                currentSweepIndex += 1;
            } else if (isOnlyFirstMatched(matches)) { // lower frequency falls into the current interval
                if (currentSweepsLimit <= currentSweepIndex) {
                    allUnchanged = false;
                    break;
                }
                // Clipped to the matching band: imported [10,50] where only band [0,20] holds 10
                // becomes [10,20].
                importedInterval.high = matches[0].high;
                newIntervals.add(importedInterval);
                currentSweepIndex += 1;
                allUnchanged = false;
            } else if (isOnlyLastMatched(matches)) { // higher frequency goes into the current interval
                if (currentSweepsLimit <= currentSweepIndex) {
                    allUnchanged = false;
                    break;
                }
                // Mirror case: imported [10,50] where only band [40,60] holds 50 becomes [40,50].
                importedInterval.low = matches[1].low;
                newIntervals.add(importedInterval);
                currentSweepIndex += 1;
                allUnchanged = false;
            } else { // the ends fall into different current intervals, so the interval is split in two
                // A split needs two slots, so it is checked against getMaxSweepIndex() rather than the
                // limit.
                if (controller.getMaxSweepIndex() <= currentSweepIndex) {
                    allUnchanged = false;
                    break;
                }
                // Example: [10,30] against bands [0,20] and [25,40] becomes [10,20] and [25,30];
                // the gap between the bands is left out.
                IntRange another = importedInterval.clone();
                importedInterval.high = matches[0].high;
                another.low = matches[1].low;
                newIntervals.add(importedInterval);
                newIntervals.add(another);
                currentSweepIndex += 2;
                allUnchanged = false;
            }
        }

        // The target's intervals are replaced even when nothing was kept, leaving an empty list
        // that transformProfile then fills with defaults.
        to.setIntervals(newIntervals);

        return allUnchanged;
    }

    public String getWarning() {
        return warning;
    }

    public Profile transformProfile(Context context, V1Controller v1, Profile from) {
        // Versions are compared after rounding, so two firmware versions in the same group need no
        // transform and the very same object is returned.
        double fromVersion = V1Controller.roundVersion(from.getFirmwareVersion());
        double toVersion = V1Controller.roundVersion(v1.getFirmwareVersion());
        if (fromVersion == toVersion) {
            DebugLog.logDebug("ProfileTransformer", "Profile version group matches the current V1");
            return from;
        }
        Profile to = new Profile(from);
        to.setSlot(0);
        to.setFirmwareVersion(v1.getFirmwareVersion());
        DeviceFlags toFlags = to.buildCurve();
        DeviceFlags fromFlags = from.buildCurve();
        // Bits shared by both layouts are copied directly; bit 4 takes the speed-off state, bit 6
        // whether bit 3 is clear, and the lever the value of bit 7.
        toFlags.setBit0(fromFlags.isBit0Set());
        toFlags.setBit1(fromFlags.isBit1Set());
        toFlags.setBit2(fromFlags.isBit2Set());
        toFlags.setBit3(fromFlags.isBit3Set());
        toFlags.setBit4(fromFlags.isSpeedOff());
        toFlags.setBit6(fromFlags.isBit3Clear());
        toFlags.setLever(fromFlags.isBit7Set());
        boolean speedMuted = fromFlags.isSpeedOff();
        // When moving to an older version group, the target flags must be LegacyDeviceFlags and
        // the source flags an AutoMuteController, or the casts throw ClassCastException.
        if (toVersion < fromVersion) {
            LegacyDeviceFlags legacy = (LegacyDeviceFlags) toFlags;
            legacy.setBit16(((AutoMuteController) fromFlags).isBit15Set());
            // Bit 22 takes bit 0 and bit 5 takes the power-save-off state only when the source
            // reports speed off; otherwise bit 22 is cleared.
            if (fromFlags.isSpeedOff()) {
                legacy.setBit22(fromFlags.isBit0Set());
                toFlags.setBit5(fromFlags.isPowerSaveOff());
            } else {
                legacy.setBit22(false);
            }
        } else {
            // When moving to a newer group the casts are reversed, and the speed-off case also
            // copies bit 22 into bit 0, turns the mode on and copies bit 5.
            AutoMuteController modern = (AutoMuteController) toFlags;
            if (fromFlags.isSpeedOff()) {
                modern.setBit0(((LegacyDeviceFlags) fromFlags).isBit22Set());
                modern.setMode(true);
                toFlags.setBit5(fromFlags.isPowerSaveOff());
            }
            modern.setBit06(((LegacyDeviceFlags) fromFlags).isBit16Clear());
        }
        boolean allUnchanged = ProfileTransformer.transformRules(from, to, v1);
        List<IntRange> importedIntervals = to.getIntervals();
        // speedMuted was read from the source flags before conversion; the warning is set when it
        // is on and any interval was dropped, clipped or split.
        if (!allUnchanged && speedMuted) {
            this.warning = context.getString(R.string.msg_transform_unmuted);
        }
        if (importedIntervals.isEmpty()) {
            if (speedMuted) {
                this.warning = context.getString(R.string.msg_transform_unmuted);
            }
            // When no interval is left, the device's sweep definitions are added to the list that
            // to.getIntervals() returned.
            importedIntervals.addAll(v1.getSweepDefinitions());
        }
        return to;
    }

}
