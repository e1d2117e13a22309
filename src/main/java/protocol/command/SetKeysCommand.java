/*
 * Builds invocation 0x13 carrying the caller's payload as given; the connectionEvent argument's
 * code fills header byte 1.
 */
package protocol.command;

import device.DeviceModel;

public class SetKeysCommand extends BaseCommand {

    public SetKeysCommand(DeviceModel origin,
                          DeviceModel connectionEvent,
                          byte[] payload) {
        super(origin, DeviceModel.V1CONNECTION, connectionEvent, 0x13, payload);
    }

    public SetKeysCommand(int capacity) {
        super(capacity);
    }

}
