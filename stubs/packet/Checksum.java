package packet;

/**
 * Stand-in for the device maker's packet library (not available): the frame checksum, the sum of
 * the first len bytes modulo 256.
 */
public final class Checksum {
    private Checksum() {
    }

    public static byte calculate(byte[] data, int len) {
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum += data[i];
        }
        return (byte) sum;
    }
}
