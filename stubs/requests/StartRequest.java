package requests;

import device.DeviceModel;
import protocol.command.BaseCommand;

/**
 * Stand-in for the device maker's packet library (not available): request 0x8A (closes a block: its
 * last item number and checksum; reply 0x8B).
 */
public class StartRequest extends BaseCommand {
    public StartRequest(int capacity) {
        super(capacity);
    }

    public StartRequest(DeviceModel origin, DeviceModel target, byte last, byte checksum) {
        super(origin, target, 0x8A, last, checksum);
    }
}
