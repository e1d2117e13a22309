package app.device;

import app.slots.CodeSlot;

import java.util.Arrays;

public class FrameDecoder {
    private static final int FRAME_COUNT = 8;
    /**
     * Eight 12-byte slots make a 96-byte buffer, filled from 11-byte chunks at offsets
     * (index-1)*11.
     */
    private static final int CODE_SLOT_SIZE = 12;
    private static final int FRAME_LENGTH = 11;

    public byte[] buffer = new byte[CODE_SLOT_SIZE * FRAME_COUNT];
    public short receivedMask = 0;
    public short completeMask;
    public byte currentLength = 0;

    /**
     * Splits a fixed amount of data into code slots.
     *
     * @param data raw data
     * @return code slots
     */
    public static CodeSlot[] splitFrames(byte[] data) {
        CodeSlot[] slots = new CodeSlot[FRAME_COUNT];
        int offset = 0;
        for (int i = 0; i < FRAME_COUNT; i++) {
            byte[] buf = new byte[CODE_SLOT_SIZE];
            System.arraycopy(data, offset, buf, 0, buf.length);
            slots[i] = new CodeSlot(buf);
            offset += CODE_SLOT_SIZE;
        }
        return slots;
    }

    /**
     * Stores a chunk at its 1-based index; returns the code slots once every
     * chunk has arrived, otherwise {@code null}.
     */
    public CodeSlot[] addChunk(byte index, byte length, byte[] chunk) {
        // A new length or a zero length resets the buffer; receivedMask is not cleared, so its
        // bits carry over.
        if (currentLength != length || length == 0) {
            currentLength = length;
            // With length 9 the complete mask is 0x1FF.
            completeMask = (short) ((1 << length) - 1);
            Arrays.fill(buffer, (byte) 0);
        }

        if (chunk == null || index < 1) {
            return null;
        }
        int offset = (index - 1) * FRAME_LENGTH;
        // Chunks past the 96-byte buffer are dropped; index 9 writes at offset 88 and fits 8
        // bytes.
        if (offset + chunk.length > buffer.length) {
            return null;
        }
        System.arraycopy(chunk, 0, buffer, offset, chunk.length);

        // The index is 1-based, so chunk 1 sets bit 0.
        receivedMask |= (short) (1 << (index - 1));
        if (receivedMask == completeMask) {
            return splitFrames(buffer);
        }
        return null;
    }
}
