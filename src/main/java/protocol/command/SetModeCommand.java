/*
 * Builds invocation 0x75 with the mode as its single payload byte and a fixed model code in header
 * byte 1.
 */
package protocol.command;

import device.DeviceModel;

public class SetModeCommand extends BaseCommand {

    public SetModeCommand(DeviceModel version,
                          byte mode) {
        super(version,
              DeviceModel.V1CONNECTION,
              DeviceModel.SAVVY,
              0x75,
              mode);
    }

    public SetModeCommand(int capacity) {
        super(capacity);
    }
}
