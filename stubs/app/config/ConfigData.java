package app.config;

import java.util.Arrays;

/**
 * Stand-in for the device maker's packet library (not available): the configuration data of
 * packet 0xF0, kept as the bytes from the given offset up to the frame's end byte (its fields are
 * not shown by the code).
 */
public class ConfigData {
    public byte[] data = new byte[0];

    public void parse(byte[] bytes, int offset) {
        data = Arrays.copyOfRange(bytes, offset, Math.max(offset, bytes.length - 1));
    }
}
