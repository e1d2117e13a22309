/*
 * Builds invocation 0x16 with no payload, using the origin both as the sender and as the code in
 * header byte 1.
 */
package protocol.command;

import device.DeviceModel;

public class RequestAddressCommand extends BaseCommand {

    public RequestAddressCommand(DeviceModel origin) {
        super(origin,
              DeviceModel.V1CONNECTION,
              origin,
              0x16,
              null);
    }

    public RequestAddressCommand(int capacity) {
        super(capacity);
    }

}
