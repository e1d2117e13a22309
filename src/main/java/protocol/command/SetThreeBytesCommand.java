/*
 * Builds invocation 0x39 from the origin, with a three-byte payload sent in argument order: first,
 * second, third.
 */
package protocol.command;

import device.DeviceModel;

public class SetThreeBytesCommand extends BaseCommand {

    public SetThreeBytesCommand(int capacity) {
        super(capacity);
    }

    public SetThreeBytesCommand(DeviceModel origin, byte first, byte second, byte third) {
        super(origin,
              DeviceModel.V1CONNECTION,
              origin,
              0x39,
              first,
              second,
              third);
    }

}
