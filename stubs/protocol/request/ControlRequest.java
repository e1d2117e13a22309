package protocol.request;

import device.DeviceModel;
import protocol.command.BaseCommand;

/**
 * Stand-in for the device maker's packet library (not available): request 0x83 (asks for bus
 * control for the device model in data; reply 0x84).
 */
public class ControlRequest extends BaseCommand {
    public ControlRequest(int capacity) {
        super(capacity);
    }

    public ControlRequest(DeviceModel origin, DeviceModel target, byte[] data) {
        super(origin, target, 0x83, data);
    }
}
