package app.callbacks;

import app.message.DeviceMessage;
import app.status.DeviceStatus;

import java.util.List;

/**
 * Listener notified with parsed device packets and status updates.
 */
public interface ConnectionListener {
    /** Called with a device status. */
    void onStatus(DeviceStatus status);

    /**
     * Called with decoded device packet.
     *
     * @param packet device packet
     */
    void onPacket(DeviceMessage packet);

    /**
     * Called with a list of packets in one call.
     */
    void onBatch(List packets);
}
