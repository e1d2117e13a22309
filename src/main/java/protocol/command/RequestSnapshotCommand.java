/*
 * Builds invocation 0x11 with no payload, from the origin and a separate device whose code fills
 * header byte 1.
 */
package protocol.command;

import device.DeviceModel;

public class RequestSnapshotCommand extends BaseCommand {

    public RequestSnapshotCommand(DeviceModel origin, DeviceModel device) {
        super(origin,
              DeviceModel.V1CONNECTION,
              device,
              0x11,
              null);
    }

    public RequestSnapshotCommand(int capacity) {
        super(capacity);
    }

}
