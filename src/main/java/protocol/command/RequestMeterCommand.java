/*
 * Builds invocation 0x35 with no payload, using the origin both as the sender and as the code in
 * header byte 1.
 */
package protocol.command;

import device.DeviceModel;

public class RequestMeterCommand extends BaseCommand {

    public RequestMeterCommand(DeviceModel origin) {
        super(origin,
              DeviceModel.V1CONNECTION,
              origin,
              0x35,
              null);
    }

    public RequestMeterCommand(int capacity) {
        super(capacity);
    }

}
