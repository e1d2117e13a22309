/*
 * Builds invocation 0x22 with no payload, using the origin both as the sender and as the code in
 * header byte 1.
 */
package protocol.command;

import device.DeviceModel;

public class RequestVersionCommand extends BaseCommand {

    public RequestVersionCommand(DeviceModel origin) {
        super(origin,
              DeviceModel.V1CONNECTION,
              origin,
              0x22,
              null);
    }

    public RequestVersionCommand(int capacity) {
        super(capacity);
    }

}
