/*
 * Builds invocation 0x37 from the origin alone. Omitting the varargs gives an empty payload, which
 * encodes the same as null.
 */
package protocol.command;

import device.DeviceModel;

public class RequestStatusCommand extends BaseCommand {

    public RequestStatusCommand(int capacity) {
        super(capacity);
    }

    public RequestStatusCommand(DeviceModel origin) {
        super(origin,
                DeviceModel.V1CONNECTION,
                origin,
                0x37);
    }

}
