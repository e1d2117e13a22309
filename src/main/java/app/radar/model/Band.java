/*
 * Radar band enum pairing a display label with a one-bit code; fromIndex decodes positions 0–4,
 * and fromMask decodes the same bit values held in code.
 */
package app.radar.model;

public enum Band {
    X("X", (byte) 8),
    Ku("Ku", (byte) 16),
    K("K", (byte) 4),
    Ka("Ka", (byte) 2),
    Laser("Laser", (byte) 1),
    Invalid("Invalid Band", (byte) -1);
    
    public final byte code;
    public final String label;
    
    private Band(String label, byte code) {
        this.label = label;
        this.code = code;
    }
    
    /**
     * Position follows declaration order, so fromIndex(i) equals values()[i] for 0–4; anything
     * else is Invalid.
     */
    public static Band fromIndex(int index) {
        switch (index) {
            case 0: return X;
            case 1: return Ku;
            case 2: return K;
            case 3: return Ka;
            case 4: return Laser;
            default: return Invalid;
        }
    }
    
    /**
     * Only an exact single-bit value matches: a combined mask such as 0x0C (K plus X) returns
     * Invalid.
     */
    public static Band fromMask(int mask) {
        switch (mask) {
            case 0x01: return Laser;
            case 0x02: return Ka;
            case 0x04: return K;
            case 0x08: return X;
            case 0x10: return Ku;
            default: return Invalid;
        }
    }
    
    @Override
    public String toString() {
        return label;
    }
    
    public byte getCode() {
        return code;
    }
}
