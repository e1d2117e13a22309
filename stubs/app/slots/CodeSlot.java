package app.slots;

/**
 * Stand-in for the device maker's packet library (not available): one 12-byte firmware header
 * (the layout UpgradeUtils.buildHeader writes): [0] flag, 0xFF = enabled; [1..7] version text;
 * [8..10] image size; [11] image checksum.
 */
public class CodeSlot {
    private final byte[] data;

    public CodeSlot(byte[] data) {
        this.data = data;
    }

    public boolean isEnabled() {
        return data[0] == (byte) 0xFF;
    }

    /** The 7-character version, e.g. "V4.1037". */
    public String getValue() {
        return new String(data, 1, 7, java.nio.charset.StandardCharsets.US_ASCII);
    }
}
