/*
 * Response whose getResult is overridden to return null, whatever its bytes hold.
 */
package protocol.response;

import app.message.DeviceMessage;

public class NullResultMessage extends DeviceMessage {

    public NullResultMessage(int capacity) {
        super(capacity);
    }

    @Override
    public Object getResult() {
        return null;
    }

}
