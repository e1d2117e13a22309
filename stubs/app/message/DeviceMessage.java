package app.message;

import java.util.Arrays;

import device.DeviceModel;

/**
 * Stand-in for the device maker's packet library (not available): one framed packet, written from
 * its callers. Frame: [0]=0xAA, [1]=0xD0|destination code, [2]=0xE0|source code, [3]=packet id,
 * [4]=length (payload bytes, +1 when a checksum follows), [5..] payload, then the checksum byte
 * (only for the checksummed detector, see {@link #origin}) and 0xAB.
 */
public class DeviceMessage {
    private byte[] bytes;
    /** The detector model of the link; VALENTINE_ONE means the frame carries a checksum byte. */
    public DeviceModel origin;

    /** An empty frame of the given size, filled by the decoder (the factory path). */
    public DeviceMessage(int capacity) {
        bytes = new byte[capacity];
    }

    /** Sizes the frame for payload; the subclass writes it (BaseCommand.encodePacket). */
    protected DeviceMessage(DeviceModel origin, byte[] payload) {
        reset(origin, payload);
    }

    public void reset(DeviceModel origin, byte[] payload) {
        this.origin = origin;
        bytes = new byte[5 + (payload == null ? 0 : payload.length) + (hasChecksum() ? 1 : 0) + 1];
    }

    public final boolean hasChecksum() {
        return origin == DeviceModel.VALENTINE_ONE;
    }

    public byte[] getBytes() {
        return bytes;
    }

    /** The payload bytes from index 5: the length byte less the checksum byte. */
    public byte[] getPayload() {
        int length = Math.max((bytes[4] & 0xFF) - (hasChecksum() ? 1 : 0), 0);
        return Arrays.copyOfRange(bytes, 5, 5 + length);
    }

    public int getId() {
        return bytes[3] & 0xFF;
    }

    public int getType() {
        return getId();
    }

    public int getMessageId() {
        return getId();
    }

    /**
     * Whether the length byte of a packet with this id counts a checksum byte: the detector's own
     * replies (ids below 0x80) are checksummed.
     */
    public static boolean hasTrailingByte(int id) {
        return (id & 0xFF) < 0x80;
    }

    public DeviceModel getOrigin() {
        return origin;
    }

    /** The device that sent the frame (byte 2). */
    public DeviceModel getSource() {
        return DeviceModel.fromCode(bytes[2]);
    }

    /** The device the frame is for (byte 1). */
    public DeviceModel getDestination() {
        return DeviceModel.fromCode(bytes[1]);
    }

    public DeviceModel getTargetDevice() {
        return getDestination();
    }

    public DeviceModel getSourceDevice() {
        return getSource();
    }

    /** A request without arguments may be answered from a recorded reply. */
    public boolean isCacheable() {
        return getPayload().length == 0;
    }

    /** The decoded value; subclasses override one of decode, getData or getResult. */
    public Object decode() {
        return getPayload();
    }

    public Object getData() {
        return decode();
    }

    public Object getResult() {
        return getData();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Arrays.equals(bytes, ((DeviceMessage) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
