/*
 * Builds invocation 0x36 with the option as its single payload byte, using the origin's code in
 * header byte 1.
 */
package protocol.command;

import device.DeviceModel;

public class SetOptionCommand extends BaseCommand {

    public SetOptionCommand(DeviceModel origin,
                            byte option) {
        super(origin,
              DeviceModel.V1CONNECTION,
              origin,
              0x36,
              option);
    }

    public SetOptionCommand(int capacity) {
        super(capacity);
    }

}
