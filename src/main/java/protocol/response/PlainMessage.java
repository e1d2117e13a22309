package protocol.response;

import packet.DeviceMessage;

/**
 * Response with no fields read beyond the base message.
 */
public class PlainMessage extends DeviceMessage {

    public PlainMessage(int capacity) {
        super(capacity);
    }

}
