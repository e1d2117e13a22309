package protocol.command;

import device.DeviceModel;

/**
 * Command 0x41 with no payload, addressed back to the origin.
 */
public class StartCommand extends BaseCommand {

    public StartCommand(DeviceModel origin) {
        super(origin,
              DeviceModel.V1CONNECTION,
              origin,
              0x41,
              null);
    }

    public StartCommand(int capacity) {
        super(capacity);
    }

}
