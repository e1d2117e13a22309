package app.radar.model;

/**
 * Stand-in for the device maker's packet library (not available): one entry of the detector's
 * alert table, written from the callers. Record layout (7 bytes, this stand-in's own choice):
 * <pre>
 * [0]    high nibble: 1-based index in the table; low nibble: number of alerts in the table
 * [1..2] frequency in MHz, big-endian (0 for laser)
 * [3]    front signal strength, [4] rear signal strength
 * [5]    bits 0-4: band (Band.fromMask), bits 5-7: direction (Direction.fromCode: 32, 64, 128)
 * [6]    bit 7 priority, bit 6 latest (the one shown on the display), bit 5 frequency hidden,
 *        bit 4 variant, bit 3 blinking, bit 2 excluded
 * </pre>
 */
public class ActiveAlert {
    public static final int SIZE = 7;

    private final byte[] data = new byte[SIZE];
    private boolean notified;

    /** Null gives an empty record. */
    public ActiveAlert(byte[] bytes) {
        if (bytes != null) {
            System.arraycopy(bytes, 0, data, 0, Math.min(bytes.length, SIZE));
        }
    }

    public ActiveAlert(byte[] bytes, int offset, int len) {
        System.arraycopy(bytes, offset, data, 0, Math.min(len, SIZE));
    }

    public ActiveAlert(ActiveAlert source) {
        copyFrom(source);
        notified = source.notified;
    }

    /** The record only: an entry refreshed from a new report keeps its notified mark. */
    public void copyFrom(ActiveAlert source) {
        System.arraycopy(source.data, 0, data, 0, SIZE);
    }

    public void reset() {
        java.util.Arrays.fill(data, (byte) 0);
        notified = false;
    }

    public void clear() {
        reset();
    }

    private int at(int i) {
        return data[i] & 0xFF;
    }

    public int getIndex() {
        return at(0) >> 4;
    }

    public int getAlertCount() {
        return at(0) & 0x0F;
    }

    /** MHz. */
    public int getFrequency() {
        return (at(1) << 8) | at(2);
    }

    public int qfactor() {
        return getFrequency();
    }

    /** Signal strength seen in the given direction; the side takes the stronger of the two. */
    public int getFrequency(Direction direction) {
        switch (direction) {
            case Front: return at(3);
            case Rear: return at(4);
            default: return getStrength();
        }
    }

    public int getLevel(Direction direction) {
        return getFrequency(direction);
    }

    public int getChannel(Direction direction) {
        return getFrequency(direction);
    }

    public int getStrength() {
        return Math.max(at(3), at(4));
    }

    public Band getBand() {
        return Band.fromMask(at(5) & 0x1F);
    }

    public Direction getDirection() {
        return Direction.fromCode(at(5) & 0xE0);
    }

    public boolean isPriority() {
        return (at(6) & 0x80) != 0;
    }

    public boolean isLatest() {
        return (at(6) & 0x40) != 0;
    }

    public boolean isFrequencyHidden() {
        return (at(6) & 0x20) != 0;
    }

    public boolean isVariant() {
        return (at(6) & 0x10) != 0;
    }

    public boolean shouldBlink() {
        return (at(6) & 0x08) != 0;
    }

    public boolean isExcluded() {
        return (at(6) & 0x04) != 0;
    }

    public boolean isValid() {
        return getBand() != Band.Invalid && getDirection() != Direction.Invalid;
    }

    public boolean hasValue() {
        return getBand() != Band.Invalid;
    }

    public boolean isNotified() {
        return notified;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }
}
