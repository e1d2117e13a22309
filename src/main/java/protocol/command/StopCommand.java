package protocol.command;

import device.DeviceModel;

/**
 * Command 0x42 with no payload, addressed back to the origin.
 */
public class StopCommand extends BaseCommand {

    public StopCommand(DeviceModel origin) {
        super(origin,
              DeviceModel.V1CONNECTION,
              origin,
              0x42,
              null);
    }

    public StopCommand(int capacity) {
        super(capacity);
    }

}
