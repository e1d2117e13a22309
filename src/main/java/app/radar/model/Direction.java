/*
 * Alert direction enum with a one-bit code (0x20, 0x40, 0x80), a label and an index.
 */
package app.radar.model;

public enum Direction {
    Front((byte) 32, "Front", 0),
    Side((byte) 64, "Side", 1),
    Rear((byte) -128, "Rear", 2),
    Invalid((byte) -1, "Invalid Direction", 4);
    
    public final byte code;
    public final String label;
    public final int index;
    
    private Direction(byte code, String label, int index) {
        this.code = code;
        this.label = label;
        this.index = index;
    }
    
    /**
     * Matches the unsigned value. Rear's code is stored as the byte -128, and fromCode(-128)
     * returns Invalid, so callers must pass b & 0xFF.
     */
    public static Direction fromCode(int code) {
        switch (code) {
            case 32: return Front;
            case 64: return Side;
            case 128: return Rear;
            default: return Invalid;
        }
    }
    
    @Override
    public String toString() {
        return label;
    }
}
