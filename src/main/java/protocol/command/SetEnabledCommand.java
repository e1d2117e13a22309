/*
 * Builds invocation 0x76 with one payload byte, 0x01 when enabled and 0x00 otherwise, and a fixed
 * model code in header byte 1.
 */
package protocol.command;

import device.DeviceModel;

public class SetEnabledCommand extends BaseCommand {

    public SetEnabledCommand(DeviceModel version,
                             boolean enabled) {
        super(version,
              DeviceModel.V1CONNECTION,
              DeviceModel.SAVVY,
              0x76,
              enabled ? (byte)0x01 : (byte)0x00);
    }

    public SetEnabledCommand(int capacity) {
        super(capacity);
    }
}
