/*
 * Builds invocation 0x03 with no payload, with the device argument's code in header byte 1.
 */
package protocol.command;

import device.DeviceModel;

public class QueryCommand extends BaseCommand {

    public QueryCommand(DeviceModel origin, DeviceModel device) {
        super(origin, DeviceModel.V1CONNECTION, device, 0x03, null);
    }

    public QueryCommand(int capacity) {
        super(capacity);
    }

}
