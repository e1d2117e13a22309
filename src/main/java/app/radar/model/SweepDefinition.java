/*
 * Sweep entry made of an index, a commit flag and a frequency range, converted to and from the
 * same five-byte record. Copies built by clone or the copy constructor get their own IntRange.
 */
package app.radar.model;

import app.band.IntRange;

public class SweepDefinition {

    public int index;
    public final IntRange range;
    public boolean commit;

    public SweepDefinition() {
        this(0, false, 0, 0);
    }

    public SweepDefinition(SweepDefinition sweepDef) {
        this(sweepDef.getIndex(),
                sweepDef.isCommit(),
                sweepDef.getLowerFreq(),
                sweepDef.getUpperFreq());
    }

    public SweepDefinition(int i, boolean z, IntRange range) {
        this(i, z, range.low, range.high);
    }

    public SweepDefinition(int i, boolean z, int lower, int upper) {
        this.index = i;
        this.commit = z;
        this.range = new IntRange(lower, upper);
    }

    /**
     * Byte 0 packs the index's low six bits, 0x40 for commit and always 0x80. Bytes 1–2 hold the
     * upper bound and bytes 3–4 the lower bound, big-endian. Index 5 with commit gives 0xC5, and
     * index 70 wraps to 6.
     */
    public byte[] toBytes() {
        byte[] bytes = new byte[5];
        bytes[0] = (byte) (this.index & 0x3f);
        if (this.commit) {
            bytes[0] = (byte) (bytes[0] | 0x40);
        }
        bytes[0] = (byte) (bytes[0] | 0x80);
        bytes[1] = (byte) ((this.range.high >>> 8) & 0xff);
        bytes[2] = (byte) (this.range.high & 0xff);
        bytes[3] = (byte) ((this.range.low >>> 8) & 0xff);
        bytes[4] = (byte) (this.range.low & 0xff);
        return bytes;
    }

    /**
     * Reads the layout toBytes writes and ignores bit 7. Commit is only ever set to true here, so
     * a clear bit leaves an earlier true in place. Always returns true.
     */
    public boolean readFrom(byte[] source, int offset) {
        var firstByte = source[offset];
        this.index = firstByte & 0x3f;
        if ((firstByte & 0xff & 64) != 0) {
            this.commit = true;
        }
        var high = ((source[offset + 2] & 0xff) |
                ((source[offset + 1] & 0xff) << 8) & 0xff00);
        var low = ((source[offset + 4] & 0xff) |
                ((source[offset + 3] & 0xff) << 8) & 0xff00);
        this.range.set(low, high);
        return true;
    }

    @Override
    public SweepDefinition clone() {
        return new SweepDefinition(this);
    }

    public int getIndex() {
        return this.index;
    }

    public int getLowerFreq() {
        return this.range.low;
    }

    public int getUpperFreq() {
        return this.range.high;
    }

    public boolean isCommit() {
        return this.commit;
    }

    /**
     * True when the range reports isUnset.
     */
    public boolean hasRangeFlag() {
        return this.range.isUnset();
    }

    public void setCommit(boolean commit) {
        this.commit = commit;
    }

    @Override
    public String toString() {
        return "SweepDefinition {Index = " +
                this.index +
                ", Commit = " +
                this.commit +
                ", Upper Freq= " +
                this.range.high +
                ", Lower Freq= " +
                this.range.low +
                "\n}";
    }
}
