/*
 * Response with a signed value in byte 5 and a status byte in byte 6. The lowest bit of the status
 * byte sets isFlagged: 0x03 is flagged and 0x02 is not.
 */
package protocol.response;

import app.message.DeviceMessage;

public class FlagMessage extends DeviceMessage {

    public FlagMessage(int capacity) {
        super(capacity);
    }

    public boolean isFlagged() {
        return (getStatusByte() & 0x01) != 0;
    }

    public byte getStatusByte() {
        return getBytes()[6];
    }

    public int getValue() {
        return (int) getBytes()[5];
    }

    public boolean isZero() {
        return getValue() == 0;
    }

}
