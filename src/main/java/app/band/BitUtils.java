/*
 * Sets, clears and tests single bits in bytes and in byte arrays.
 */
package app.band;

public abstract class BitUtils {
    public static final void setBitInArray(byte[] bytes, int index, int bit, boolean set) {
        bytes[index] = (byte) (set ? (1 << bit) | bytes[index] : (~(1 << bit)) & bytes[index]);
    }

    public static final boolean getBit(byte number, int bit) {
        return (number & ((byte) (1 << bit))) != 0;
    }

    public static final byte setBit(byte number, int bit, boolean enablebit) {
        // Clamps the bit position to 0..7, so bit 9 targets bit 7 and bit -1 targets bit 0.
        int bit2 = Math.max(0, Math.min(bit, 7));
        return (byte) (enablebit ? number | (1 << bit2) : number & (~(1 << bit2)));
    }
}
