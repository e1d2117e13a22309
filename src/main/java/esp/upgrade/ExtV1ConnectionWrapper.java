package esp.upgrade;

import app.callbacks.QueuedPacket;

/**
 * Connection layer the upgrade task uses to queue requests and write raw programming blocks.
 */
public interface ExtV1ConnectionWrapper {
    /**
     * Sends a request to the Bluetooth output queue. This method assumes that the packet
     * contains a valid packet instance and queue instance with an associated alert ID.
     * @param packet Packet to be sent with a valid queue element.
     */
    void sendRequest(QueuedPacket packet);

    /**
     * Determines whether the Bluetooth output queue is ready.
     * @return True if the queue accepts and understands requests at the time of return.
     */
    boolean isReady();

    /**
     * Writes a block of 20 bytes to the Bluetooth characteristic used for sending ESP
     * programming data.
     * @param data 20-byte block (corresponds to MTU limit).
     * @return true if the data was able to be written. False otherwise.
     */
    boolean writeBlock(byte[] data);
}
