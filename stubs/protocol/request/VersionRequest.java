package protocol.request;

import java.nio.charset.StandardCharsets;

import device.DeviceModel;
import protocol.command.BaseCommand;

/**
 * Stand-in for the device maker's packet library (not available): request 0x8E, ends an upgrade
 * with a text such as the version; reply 0x8F.
 */
public class VersionRequest extends BaseCommand {
    public VersionRequest(int capacity) {
        super(capacity);
    }

    public VersionRequest(DeviceModel origin, DeviceModel target, String text) {
        super(origin, target, 0x8E, text.getBytes(StandardCharsets.US_ASCII));
    }
}
