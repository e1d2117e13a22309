package requests;

import device.DeviceModel;
import protocol.command.BaseCommand;

/**
 * Stand-in for the device maker's packet library (not available): request 0x88 (announces a block:
 * flags and its size, big-endian; reply 0x89).
 */
public class StatusRequest extends BaseCommand {
    public StatusRequest(int capacity) {
        super(capacity);
    }

    public StatusRequest(DeviceModel origin, DeviceModel target, byte flags, short size) {
        super(origin, target, 0x88, flags, (byte) (size >> 8), (byte) size);
    }
}
