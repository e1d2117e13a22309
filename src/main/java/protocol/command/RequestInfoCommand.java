/*
 * Builds invocation 0x24 with no payload, using the origin both as the sender and as the code in
 * header byte 1.
 */
package protocol.command;

import device.DeviceModel;

public class RequestInfoCommand extends BaseCommand {

    public RequestInfoCommand(DeviceModel origin) {
        super(origin,
              DeviceModel.V1CONNECTION,
              origin,
              0x24,
              null);
    }

    public RequestInfoCommand(int capacity) {
        super(capacity);
    }

}
