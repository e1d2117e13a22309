/*
 * Builds invocation 0x15 whose payload is the sweep definition's bytes, using the origin for
 * header byte 1.
 */
package protocol.command;

import device.DeviceModel;
import app.radar.model.SweepDefinition;

public class SetKeyCommand extends BaseCommand {

    public SetKeyCommand(DeviceModel origin, SweepDefinition sweepDefinition) {
        super(origin,
                DeviceModel.V1CONNECTION,
                origin,
                0x15,
                toPayload(sweepDefinition));
    }

    public SetKeyCommand(int capacity) {
        super(capacity);
    }

    /**
     * A null definition becomes five zero bytes, so the packet still carries a 5-byte payload.
     */
    public static byte[] toPayload(SweepDefinition sweepDefinition) {
        return sweepDefinition != null ? sweepDefinition.toBytes() : new byte[5];
    }

}
