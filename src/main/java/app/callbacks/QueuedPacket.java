package app.callbacks;

import app.message.DeviceMessage;
import app.bluetooth.BluetoothSupport;

/**
 * Wrapper for packet with queue and timing information.
 */
public class QueuedPacket {

	/** Original packet to send. */
	public final DeviceMessage packet;
	/** Queue this packet belongs to. */
	public RequestQueue queue;
	/** Timeout in ms after sending; -1 if not set. */
	public long timeout;
	/** Minimum time in ms to wait after sending before the packet can expire. */
	public long delay;
	/** Creation timestamp. */
	public final long createdTime;
	/** Time when packet was sent over the wire. */
	public long sentTime;

	/**
	 * Creates queued packet with no extra wait time.
	 *
	 * @param packet  packet to send
	 * @param queue   owning request queue
	 */
	public QueuedPacket(DeviceMessage packet, RequestQueue queue) {
		this(packet, queue, 0);
	}

	/**
	 * Creates queued packet with a minimum wait time after sending.
	 *
	 * @param packet   packet to send
	 * @param queue    owning request queue
	 * @param delay    minimum wait in ms after sending
	 */
	public QueuedPacket(DeviceMessage packet, RequestQueue queue, long delay) {
		// -1 marks both the send time and the timeout as not yet set.
		sentTime = timeout = -1;
		BluetoothSupport.checkNotNull(packet, "ESPPackets cannot be null!!!!!!!");
		this.packet = packet;
		this.queue = queue;
		this.delay = delay;
		createdTime = System.currentTimeMillis();
	}

	/**
	 * Checks whether a timeout has been set.
	 */
	public boolean isTimedOut() {
		// Zero counts as no timeout, the same as -1.
		return 0L < timeout;
	}

	/**
	 * Sets timeout period after which packet is considered lost.
	 */
	public void setTimeout(long timeout) {
		// The negative value is overwritten by the assignment below, so a negative timeout is
		// stored as given.
		if (timeout < 0L) {
			this.timeout = -1L;
		}

		this.timeout = timeout;
	}
}
