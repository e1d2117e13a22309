/*
 * Response that reads byte 5 as a flag: only 0x01 counts as enabled, and any other value is false.
 */
package protocol.response;

import app.message.DeviceMessage;

public class BooleanStatusMessage extends DeviceMessage {

    public BooleanStatusMessage(int capacity) {
        super(capacity);
    }

    public boolean isEnabled() {
        return getBytes()[5] == 0x01;
    }

}
