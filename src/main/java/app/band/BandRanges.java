/*
 * Maps a firmware version number to tables of frequency ranges and answers version threshold
 * checks. The three list lookups pick one of three tiers from RangeTables by the same cutoffs (4.1
 * and above, 3.8952 and above, otherwise the low tier). They return new lists of cloned ranges, so
 * callers can change entries without altering the shared static tables. rangeOf gives a fixed
 * range per band, and the isAbove and isAtLeast helpers compare the version against fixed cutoffs.
 */
package app.band;

import app.radar.model.FrequencyStep;

import java.util.ArrayList;
import java.util.List;

public abstract class BandRanges {
    /**
     * Returns 5 for any version; the argument is not consulted.
     */
    public static int getBandCount(double firmwareVersion) {
        return 5;
    }

    /**
     * Wraps each range of the chosen tier in a FrequencyStep with its 1-based position and the
     * tier's range count; version 4.2 gives two steps, numbered 1 of 2 and 2 of 2.
     */
    public static List getIndexedRanges(double firmwareVersion) {
        IntRange[] rangeWrapper;
        ArrayList<FrequencyStep> frequencyInfo = new ArrayList<>();
        // The tests run from the highest cutoff down, so 4.1 lands in the high tier and 3.9 in the
        // mid tier; testing the lower cutoff first would send every version above 3.8952 to the
        // mid tier.
        if (firmwareVersion >= 4.1d) {
            rangeWrapper = RangeTables.highTierRanges;
        } else if (firmwareVersion >= 3.8952d) {
            rangeWrapper = RangeTables.midTierRanges;
        } else {
            rangeWrapper = RangeTables.lowTierRanges;
        }
        for (int i = 0; i < rangeWrapper.length; i++) {
            // Cloning keeps the static IntRange objects in RangeTables out of the caller's hands.
            frequencyInfo.add(new FrequencyStep(rangeWrapper[i].clone(), i + 1, rangeWrapper.length));
        }
        return frequencyInfo;
    }

    public static List getRanges(double firmwareVersion) {
        IntRange[] rangeWrapper;
        if (firmwareVersion >= 4.1d) {
            rangeWrapper = RangeTables.highTierRanges;
        } else if (firmwareVersion >= 3.8952d) {
            rangeWrapper = RangeTables.midTierRanges;
        } else {
            rangeWrapper = RangeTables.lowTierRanges;
        }
        ArrayList<IntRange> frequencyInfo = new ArrayList<>();
        for (IntRange frequencyRange : rangeWrapper) {
            frequencyInfo.add(frequencyRange.clone());
        }
        return frequencyInfo;
    }

    /**
     * Uses the same tier cutoffs as getRanges but reads the alternate tables; version 3.9 yields
     * the four mid-tier alternate ranges.
     */
    public static List rangesFor(double firmwareVersion) {
        IntRange[] rangeWrapper;
        ArrayList<IntRange> frequencyInfo = new ArrayList<>();
        if (firmwareVersion >= 4.1d) {
            rangeWrapper = RangeTables.highTierAltRanges;
        } else if (firmwareVersion >= 3.8952d) {
            rangeWrapper = RangeTables.midTierAltRanges;
        } else {
            rangeWrapper = RangeTables.lowTierAltRanges;
        }
        for (IntRange frequencyRange : rangeWrapper) {
            frequencyInfo.add(frequencyRange.clone());
        }
        return frequencyInfo;
    }

    /**
     * Each call builds a new IntRange, so the caller may modify the result.
     */
    public static IntRange rangeOf(Band band) {
        switch (band) {
            case X:
                return new IntRange(10500, 10550);
            case Ku:
                return new IntRange(13400, 13500);
            case K:
                return new IntRange(24050, 24250);
            case Ka_Lo:
                return new IntRange(33700, 33900);
            case Ka_Mid:
                return new IntRange(34600, 34800);
            case Ka_Hi:
                return new IntRange(35400, 35600);
            // Ka, POP and No_Band land here and get a range of 0 to 0, which IntRange.isUnset
            // reports as unset.
            default:
                return new IntRange();
        }
    }

    /**
     * This cutoff sits just below the mid-tier boundary 3.8952 used by the range lookups, so
     * 3.8951 passes here yet still gets low-tier ranges.
     */
    public static boolean isAbove3895(double firmwareVersion) {
        return firmwareVersion >= 3.895d;
    }

    public static boolean isAbove3_8945(double firmwareVersion) {
        return firmwareVersion >= 3.8945d;
    }

    public static boolean isAbove4_1026(double firmwareVersion) {
        return firmwareVersion >= 4.1026d;
    }

    /**
     * True for the versions whose volume levels are read and written: those isAbove4_1026 admits
     * to the volume dialog.
     */
    public static boolean isUnsetVersion(double firmwareVersion) {
        return isAbove4_1026(firmwareVersion);
    }

    public static boolean isAtLeast4_1036(double firmwareVersion) {
        return firmwareVersion >= 4.1036d;
    }

    public static boolean isAtLeast4_1035(double firmwareVersion) {
        return firmwareVersion >= 4.1035d;
    }

    /**
     * Applies the same test as isAtLeast4_1035; the other Alt variants likewise repeat their base
     * method's cutoff.
     */
    public static boolean isAtLeast4_1035Alt(double firmwareVersion) {
        return firmwareVersion >= 4.1035d;
    }

    public static boolean isAtLeast4_1035Alt2(double firmwareVersion) {
        return firmwareVersion >= 4.1035d;
    }

    public static boolean isAtLeast4_1031(double firmwareVersion) {
        return firmwareVersion >= 4.1031d;
    }

    public static boolean isAtLeast4_1031Alt(double firmwareVersion) {
        return firmwareVersion >= 4.1031d;
    }

    public static boolean isAtLeast4_1032(double firmwareVersion) {
        return firmwareVersion >= 4.1032d;
    }

    public static boolean isAtLeast4_1032Alt(double firmwareVersion) {
        return firmwareVersion >= 4.1032d;
    }
}
