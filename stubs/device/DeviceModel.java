package device;

/**
 * Stand-in for the device maker's packet library (not available): the devices on the accessory
 * bus. Written from the callers. The ordinal is stored in saved JSON (app.upgrade.Device
 * "deviceID"), so this order is fixed and new constants go at the end. The code is the nibble that
 * a frame carries in its address bytes (0xD0|destination, 0xE0|source); the values are this
 * stand-in's own choice.
 */
public enum DeviceModel {
    CONCEALED_DISPLAY(0x0),
    REMOTE_AUDIO(0x1),
    SAVVY(0x2),
    TECH_DISPLAY(0x3),
    V1CONNECTION(0x6),
    /** The detector when its frames carry a checksum byte. */
    VALENTINE_ONE(0xA),
    /** The same detector when its frames carry no checksum byte. */
    VALENTINE_ONE_NO_CHECKSUM(0x9),
    UNKNOWN_DEVICE(0xF);

    private final byte code;

    DeviceModel(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return code;
    }

    public byte toByte() {
        return code;
    }

    /** Reads the low nibble; a code no device uses gives UNKNOWN_DEVICE. */
    public static DeviceModel fromCode(byte code) {
        for (DeviceModel model : values()) {
            if (model.code == (code & 0x0F)) {
                return model;
            }
        }
        return UNKNOWN_DEVICE;
    }
}
