/*
 * Response that exposes the raw byte at index 5 as its value.
 */
package protocol.response;

import app.message.DeviceMessage;

public class ByteValueMessage extends DeviceMessage {

    public ByteValueMessage(int capacity) {
        super(capacity);
    }

    public byte getByteValue() {
        return getBytes()[5];
    }

}
