/*
 * Builds invocation 0x01 with no payload, with the device argument's code in header byte 1.
 */
package protocol.command;

import device.DeviceModel;

public class HelloCommand extends BaseCommand {

    public HelloCommand(DeviceModel origin, DeviceModel device) {
        super(origin, DeviceModel.V1CONNECTION, device, 0x01, null);
    }

    public HelloCommand(int capacity) {
        super(capacity);
    }

}
