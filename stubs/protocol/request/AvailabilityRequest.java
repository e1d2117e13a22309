package protocol.request;

import device.DeviceModel;
import protocol.command.BaseCommand;

/**
 * Stand-in for the device maker's packet library (not available): request 0x81 (asks the target
 * whether it can be upgraded; reply 0x82).
 */
public class AvailabilityRequest extends BaseCommand {
    public AvailabilityRequest(int capacity) {
        super(capacity);
    }

    public AvailabilityRequest(DeviceModel origin, DeviceModel target) {
        super(origin, target, 0x81);
    }
}
