/*
 * Builds invocation 0x33 with no payload, from the origin and a separate device whose code fills
 * header byte 1.
 */
package protocol.command;

import device.DeviceModel;

public class RequestSetupCommand extends BaseCommand {

    public RequestSetupCommand(DeviceModel origin, DeviceModel device) {
        super(origin,
                DeviceModel.V1CONNECTION,
                device,
                0x33,
                null);
    }

    public RequestSetupCommand(int capacity) {
        super(capacity);
    }
}
