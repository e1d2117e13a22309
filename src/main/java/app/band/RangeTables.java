/*
 * Holds the static frequency range tables that BandRanges chooses from by firmware tier; the
 * arrays and their IntRange objects are shared, so BandRanges hands out clones.
 */
package app.band;

public abstract class RangeTables {
    /**
     * The high tier lists the lower range first, while its alternate table lists it second.
     */
    public static final IntRange[] highTierRanges = {new IntRange(23908, 24252), new IntRange(33398, 36002)};
    public static final IntRange[] highTierAltRanges = {new IntRange(33400, 36002), new IntRange(23910, 24250)};
    public static final IntRange[] midTierRanges = {new IntRange(33360, 36051)};
    public static final IntRange[] midTierAltRanges = {new IntRange(33905, 34112), new IntRange(34186, 34480), new IntRange(34569, 34657), new IntRange(35462, 35535)};
    public static final IntRange[] lowTierRanges = {new IntRange(33383, 34770), new IntRange(34774, 36072)};
    public static final IntRange[] lowTierAltRanges = {new IntRange(33900, 34106), new IntRange(34180, 34475), new IntRange(34563, 34652), new IntRange(35467, 35526)};
}
