package protocol.response;

import packet.DeviceMessage;

/**
 * Response exposing the raw byte at index 5 unchanged.
 */
public class ByteValueMessage extends DeviceMessage {

    public ByteValueMessage(int capacity) {
        super(capacity);
    }

    public byte getByteValue() {
        return getBytes()[5];
    }

}
