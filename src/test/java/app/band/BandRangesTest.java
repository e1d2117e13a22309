/*
 * Checks how BandRanges picks a range table from a firmware version number, that the lists it
 * returns hold copies of the table entries, and the fixed ranges of single bands.
 */
package app.band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.List;

import org.junit.Test;

public class BandRangesTest {

    @Test
    public void firmwareVersionPicksTheRangeTier() {
        // The tier boundaries lie between 3.8951 and 3.8952 and at 4.1. Below the first boundary
        // is low, up to but not including 4.1 is mid, and from 4.1 it is high.
        assertEquals(List.of(RangeTables.lowTierRanges), BandRanges.getRanges(3.8951));
        assertEquals(List.of(RangeTables.midTierRanges), BandRanges.getRanges(3.8952));
        assertEquals(List.of(RangeTables.midTierRanges), BandRanges.getRanges(4.0999));
        assertEquals(List.of(RangeTables.highTierRanges), BandRanges.getRanges(4.1));
        // For these inputs, rangesFor returns the alternate tables where getRanges returns the
        // plain ones.
        assertEquals(List.of(RangeTables.highTierAltRanges), BandRanges.rangesFor(4.1032));
        assertEquals(List.of(RangeTables.lowTierAltRanges), BandRanges.rangesFor(3.0));
    }

    @Test
    public void handedOutRangesAreCopies() {
        List<IntRange> ranges = BandRanges.getRanges(4.1);
        assertNotSame(RangeTables.highTierRanges[0], ranges.get(0));
        ranges.get(0).low = 1;
        assertEquals(23908, ((IntRange) BandRanges.getRanges(4.1).get(0)).low);
    }

    @Test
    public void bandRangesOfTheFixedBands() {
        assertEquals(new IntRange(24050, 24250), BandRanges.rangeOf(Band.K));
        assertEquals(new IntRange(35400, 35600), BandRanges.rangeOf(Band.Ka_Hi));
        // Ka has no single fixed range, so it yields an empty IntRange.
        assertEquals(new IntRange(), BandRanges.rangeOf(Band.Ka));
    }
}
