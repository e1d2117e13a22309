/*
 * Builds invocation 0x32 with no payload. When dynamic muting is requested and BandRanges accepts
 * the firmware value, it then rebuilds the packet in place with the single payload byte 0x01.
 */
package protocol.command;

import device.DeviceModel;
import app.band.BandRanges;

public class SetThresholdCommand extends BaseCommand {

    public SetThresholdCommand(DeviceModel band,
                               DeviceModel mode,
                               double firmware,
                               boolean dynamicMuting) {
        super(band, DeviceModel.V1CONNECTION, mode, 0x32, null);
        applyIfEnabled(dynamicMuting, firmware);
    }

    public SetThresholdCommand(int capacity) {
        super(capacity);
    }

    public final void applyIfEnabled(boolean dynamicMuting, double firmware) {
        // Both conditions must hold; otherwise the packet built by the constructor is left as it
        // is.
        if (dynamicMuting && BandRanges.isAtLeast4_1032Alt(firmware)) {
            DeviceModel band = getOrigin();
            DeviceModel mode = getSource();
            DeviceModel origin = getDestination();
            // Rebuilds from the models read back off this message, so the constructor arguments
            // need not be kept.
            reinitialize(band, mode, origin, 0x32, (byte)0x01);
        }
    }
}
