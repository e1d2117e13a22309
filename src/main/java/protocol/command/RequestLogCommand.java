/*
 * Builds invocation 0x34 with no payload, using the origin both as the sender and as the code in
 * header byte 1.
 */
package protocol.command;

import device.DeviceModel;

public class RequestLogCommand extends BaseCommand {

    public RequestLogCommand(DeviceModel origin) {
        super(origin,
              DeviceModel.V1CONNECTION,
              origin,
              0x34,
              null);
    }

    public RequestLogCommand(int capacity) {
        super(capacity);
    }

}
