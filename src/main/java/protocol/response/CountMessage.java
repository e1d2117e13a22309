/*
 * Reads byte 5 as the count; the cast sign-extends, so 0xFF yields -1.
 */
package protocol.response;

import app.message.DeviceMessage;

public class CountMessage extends DeviceMessage {

    public CountMessage(int capacity) {
        super(capacity);
    }

    public int getCount() {
        return (int) getBytes()[5];
    }

}
