/*
 * Response that exposes the raw byte at index 5 as its status.
 */
package protocol.response;

import app.message.DeviceMessage;

public class ByteStatusMessage extends DeviceMessage {

    public ByteStatusMessage(int capacity) {
        super(capacity);
    }

    public byte getStatus() {
        return getBytes()[5];
    }

}
