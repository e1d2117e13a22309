/*
 * Response type built only from a buffer capacity, with no accessors of its own.
 */
package protocol.response;

import app.message.DeviceMessage;

public class EmptyMessage extends DeviceMessage {

    public EmptyMessage(int capacity) {
        super(capacity);
    }

}
