/*
 * Builds invocation 0x19 with no payload, using the origin both as the sender and as the code in
 * header byte 1.
 */
package protocol.command;

import device.DeviceModel;

public class RequestConfigCommand extends BaseCommand {

    public RequestConfigCommand(DeviceModel origin) {
        super(origin,
              DeviceModel.V1CONNECTION,
              origin,
              0x19,
              null);
    }

    public RequestConfigCommand(int capacity) {
        super(capacity);
    }

}
