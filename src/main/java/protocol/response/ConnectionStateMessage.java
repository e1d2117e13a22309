/*
 * Response that turns byte 5 into a DeviceModel through DeviceModel.fromCode, using the whole byte
 * as the code.
 */
package protocol.response;

import device.DeviceModel;
import app.message.DeviceMessage;

public class ConnectionStateMessage extends DeviceMessage {

    public ConnectionStateMessage(int capacity) {
        super(capacity);
    }

    public DeviceModel getConnectionState() {
        return DeviceModel.fromCode(getBytes()[5]);
    }

}
