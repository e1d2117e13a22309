package app.requests;

import device.DeviceModel;
import protocol.command.BaseCommand;

/**
 * Stand-in for the device maker's packet library (not available): request 0xFA (asks the target for
 * its firmware headers; replies 0xFB in chunks).
 */
public class ModelRequestPacket extends BaseCommand {
    public ModelRequestPacket(int capacity) {
        super(capacity);
    }

    public ModelRequestPacket(DeviceModel origin, DeviceModel target) {
        super(origin, target, 0xFA);
    }
}
