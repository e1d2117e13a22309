package app.message;

import app.band.GrowableByteArray;
import device.DeviceModel;
import packet.Checksum;

/**
 * Stand-in for the device maker's packet library (not available): takes the first whole frame
 * out of a receive buffer that grows as bytes arrive. Bytes before a 0xAA start byte, and frames
 * whose end byte or (for the checksummed detector) checksum is wrong, are dropped.
 */
public final class MessageDecoder {
    private MessageDecoder() {
    }

    /**
     * @param v1type the detector model of the link; VALENTINE_ONE frames carry a checksum byte
     * @return the packet, or null until the buffer holds a whole frame
     */
    public static DeviceMessage decode(MessageFactory factory, GrowableByteArray buffer, DeviceModel v1type) {
        while (true) {
            int start = 0;
            while (start < buffer.size() && buffer.get(start) != (byte) 0xAA) {
                start++;
            }
            if (start > 0) {
                buffer.removeRange(0, start, true);
            }
            if (buffer.size() < 5) {
                return null;
            }
            // The length byte counts the payload and the checksum; the end byte follows them.
            int size = 6 + (buffer.get(4) & 0xFF);
            if (buffer.size() < size) {
                return null;
            }
            byte[] frame = new byte[size];
            buffer.copyRangeTo(frame, 0, size);
            boolean valid = frame[size - 1] == (byte) 0xAB
                    && (v1type != DeviceModel.VALENTINE_ONE || Checksum.calculate(frame, size - 2) == frame[size - 2]);
            if (!valid) {
                // Resynchronise on the next start byte.
                buffer.removeRange(0, 1, true);
                continue;
            }
            buffer.removeRange(0, size, true);
            DeviceMessage message = factory.create(frame[3] & 0xFF, size);
            System.arraycopy(frame, 0, message.getBytes(), 0, size);
            message.origin = v1type;
            return message;
        }
    }
}
