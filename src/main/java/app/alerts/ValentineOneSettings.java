/*
 * BaseCommand for type 0x85: the int constructor serves CommandFactory, and the DeviceModel one
 * targets a fixed model constant.
 */
package app.alerts;

import device.DeviceModel;

import protocol.command.BaseCommand;

public class ValentineOneSettings extends BaseCommand {
    public ValentineOneSettings(int i) {
        super(i);
    }

    public ValentineOneSettings(DeviceModel deviceModel) {
        super(deviceModel, DeviceModel.VALENTINE_ONE, 0x85);
    }
}
