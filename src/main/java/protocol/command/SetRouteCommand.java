/*
 * Builds invocation 0x14 with no payload, from the origin and a destination whose code fills
 * header byte 1.
 */
package protocol.command;

import device.DeviceModel;

public class SetRouteCommand extends BaseCommand {

    public SetRouteCommand(DeviceModel origin,
                           DeviceModel destination) {
        super(origin,
                DeviceModel.V1CONNECTION,
                destination,
                0x14,
                null);
    }

    public SetRouteCommand(int capacity) {
        super(capacity);
    }

}
