/*
 * Base class for outgoing device commands that writes a framed packet into the message's own byte
 * buffer. The constructors pass the origin and payload to DeviceMessage, then encodePacket lays
 * out the frame. The frame is a fixed lead byte, two header bytes that OR model codes into fixed
 * high bits, the invocation, a length byte from payloadLength, the payload, a checksum for V1
 * origins and a fixed end byte. reinitialize resets the message and re-encodes it, so one instance
 * can be rebuilt in place.
 */
package protocol.command;

import device.DeviceModel;
import packet.Checksum;
import app.message.DeviceMessage;

public abstract class BaseCommand extends DeviceMessage {

    /**
     * Returns its argument unchanged.
     */
    public static final int identity(int invocationByte) {
        return invocationByte;
    }

    /**
     * A null payload gives 0, or 1 for V1. A 3-byte payload gives 3, or 4 for V1.
     */
    public static final byte payloadLength(byte[] payload, boolean isV1Model) {
        byte args = 0x00;
        // in v1 commands, add an additional 1 to the payload to cover for the checksum value
        if (payload != null) {
            args += payload.length;
            if (isV1Model) {
                args += 0x01;
            }
        }
        else {
            if (isV1Model) {
                args = 0x01;
            }
        }
        return args;
    }

    public BaseCommand(int capacity) {
        super(capacity);
    }

    public BaseCommand(DeviceModel origin,
                       DeviceModel destination,
                       int invocation,
                       byte... payload) {
        // Passes the fixed connection model as the destination, and this constructor's destination
        // argument as connectionEvent, whose code lands in header byte 1.
        this(origin, DeviceModel.V1CONNECTION, destination, invocation, payload);
    }

    public BaseCommand(DeviceModel origin,
                       DeviceModel destination,
                       DeviceModel connectionEvent,
                       int invocation,
                       byte... payload) {
        super(origin, payload);
        encodePacket(origin, destination, connectionEvent, invocation, payload);
    }

    public final void encodePacket(DeviceModel origin,
                                   DeviceModel destination,
                                   DeviceModel connectionEvent,
                                   int invocation,
                                   byte... payload) {
        // The buffer must hold the five header bytes, the payload, a checksum slot for V1 and the
        // end byte, or the copy and the index writes throw.
        final byte[] packet = getBytes();
        packet[0] = (byte)0xAA;
        packet[1] = (byte)(0xD0 | connectionEvent.getCode());
        packet[2] = (byte)(0xE0 | destination.getCode());
        // Only the low 8 bits of the invocation are kept, so 0x133 is written as 0x33.
        packet[3] = (byte)(invocation & 0xFF);
        final boolean isV1Model = (origin == DeviceModel.VALENTINE_ONE);
        // in v1 commands, add an additional 1 to the payload to cover for the checksum value
        packet[4] = payloadLength(payload, isV1Model);
        if (payload != null) {
            System.arraycopy(payload, 0, packet, 5, payload.length);
        }
        if (isV1Model) {
            // v1 commands require a single checksum byte just before the end byte
            packet[packet.length-2] = Checksum.calculate(packet, packet.length-2);
        }
        packet[packet.length-1] = (byte)0xAB;
        this.origin = origin;
    }

    public void reinitialize(DeviceModel origin,
                             DeviceModel destination,
                             DeviceModel device,
                             int invocation,
                             byte... payload) {
        // The base state is reset first so that encodePacket writes into a freshly reset buffer
        // for the new origin and payload.
        super.reset(origin, payload);
        encodePacket(origin, destination, device, invocation, payload);
    }

}
