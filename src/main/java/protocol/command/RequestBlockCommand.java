/*
 * Builds invocation 0x62 with no payload, using the origin both as the sender and as the code in
 * header byte 1.
 */
package protocol.command;

import device.DeviceModel;

public class RequestBlockCommand extends BaseCommand {

    public RequestBlockCommand(DeviceModel origin) {
        super(origin,
              DeviceModel.V1CONNECTION,
              origin,
              0x62,
              null);
    }

    public RequestBlockCommand(int capacity) {
        super(capacity);
    }

}
