/*
 * Builds invocation 0x71 with no payload. The argument is the origin, and header byte 1 carries a
 * fixed model code instead.
 */
package protocol.command;

import device.DeviceModel;

public class RequestResetCommand extends BaseCommand {

    public RequestResetCommand(DeviceModel version) {
        super(version,
                DeviceModel.V1CONNECTION,
                DeviceModel.SAVVY,
                0x71,
                null);
    }

    public RequestResetCommand(int capacity) {
        super(capacity);
    }
}
