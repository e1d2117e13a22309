package protocol.request;

import device.DeviceModel;
import protocol.command.BaseCommand;

/**
 * Stand-in for the device maker's packet library (not available): request 0x8C (sends an image
 * header; reply 0x8D).
 */
public class DataRequest extends BaseCommand {
    public DataRequest(int capacity) {
        super(capacity);
    }

    public DataRequest(DeviceModel origin, DeviceModel target, byte[] data) {
        super(origin, target, 0x8C, data);
    }
}
