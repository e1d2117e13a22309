/*
 * Response that splits byte 5 into two nibbles and carries a variable payload from byte 6, sized
 * from the length byte at index 4.
 */
package protocol.response;

import device.DeviceModel;
import app.message.DeviceMessage;

public class PayloadMessage extends DeviceMessage {

    public PayloadMessage(int capacity) {
        super(capacity);
    }

    public int getPayloadLength() {
        // subtract 1 for the checksum byte (V1 commands)
        final int fixup = getBytes()[4] - (origin == DeviceModel.VALENTINE_ONE ? 1 : 0);
        // additionally subtract 1 for the nibble byte
        return fixup - 1;
    }

    public byte getLowNibble() {
        return (byte) (getBytes()[5] & 0x0F);
    }

    public byte[] getPayload() {
        final int length = getPayloadLength();
        final byte[] readyResults = new byte[length];
        System.arraycopy(getBytes(), 6, readyResults, 0, readyResults.length);
        return readyResults;
    }

    public byte getHighNibble() {
        // Masking after the shift drops the sign-extended bits, so 0xA3 gives 0x0A.
        return (byte) ((getBytes()[5] >> 4) & 0x0F);
    }

}
