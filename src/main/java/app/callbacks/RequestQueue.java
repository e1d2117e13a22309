package app.callbacks;

import app.message.DeviceMessage;
import device.DeviceModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Queue of packets waiting for a reply from the device.
 */
public class RequestQueue {

	/** Alert IDs associated with outstanding alert packets. */
	public List alertIds = new ArrayList();
	/** Packets waiting for a response. */
	public List pending = new ArrayList();
	/** Filter used to ignore unwanted incoming packets. */
	public PacketFilter filter;
	/** Error handler for packets in this queue. */
	public ErrorListener errorListener;

	/**
	 * Creates a queue without filter or error handler.
	 */
	public RequestQueue() {
		this(null, null);
	}

	/**
	 * Creates a queue with packet filter and error handler.
	 *
	 * @param filter         packet filter
	 * @param errorListener  error callback
	 */
	public RequestQueue(PacketFilter filter, ErrorListener errorListener) {
		this.filter = filter;
		this.errorListener = errorListener;
	}

	/**
	 * Adds an alert ID if it is not already present.
	 *
	 * @param alertId  alert identifier
	 */
	public void addAlertId(int alertId) {
		// Locks on the id list itself, matching pendingAlertCount.
		synchronized (alertIds) {
			if (!alertIds.contains(alertId))
				alertIds.add(alertId);
		}
	}

	/**
	 * Adds a packet to the pending list and stamps its send time.
	 *
	 * @param packet  packet and metadata
	 */
	public void enqueue(QueuedPacket packet) {
		if (packet == null) {
			return;
		}
		// The send time is stamped under the lock so the expiry check never sees a half-added
		// packet.
		synchronized (pending) {
			packet.sentTime = System.currentTimeMillis();
			pending.add(packet);
		}
	}

	/**
	 * Checks whether the pending packets have expired.
	 *
	 * @param timeout  timeout threshold in milliseconds
	 * @param now      current time
	 * @return {@code true} if the pending packets have expired or none are pending
	 */
	public boolean isExpired(long timeout, long now) {
		synchronized (pending) {
			int size = pending.size();
			int i = 0;
			// An empty list reports expired, so an idle queue counts as finished.
			for (; ; ++i) {
				if (i >= size) {
					return true;
				}
				QueuedPacket qp = (QueuedPacket) pending.get(i);
				long time;
				if (qp.isTimedOut()) {
					time = qp.sentTime + qp.timeout;
					if (time < now) {
						return true;
					}
					return false;
				} else {
					if (qp.sentTime + timeout > now) {
						return false;
					}
					time = qp.sentTime + qp.delay;
					if (time > now) {
						return false;
					}
				}
			}
		}
	}

	/**
	 * Checks if any queued packet has the given type.
	 *
	 * @param type  packet type to search for
	 * @return {@code true} if such a packet is pending
	 */
	public boolean hasPacketType(int type) {
		synchronized (pending) {
			int size = pending.size();
			for (int i = 0; i < size; ++i) {
				DeviceMessage packet = ((QueuedPacket) pending.get(i)).packet;
				if (packet.getType() == type) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Checks if any queued packet targets the provided address.
	 *
	 * @param address  device address
	 * @return {@code true} if such a packet is pending
	 */
	public boolean hasAddress(DeviceModel address) {
		synchronized (pending) {
			int size = pending.size();
			for (int i = 0; i < size; ++i) {
				DeviceMessage packet = ((QueuedPacket) pending.get(i)).packet;
				// Addresses are compared by reference, not equals.
				if (packet.getTargetDevice() == address) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Compares payload of the oldest pending packet with given data.
	 */
	public boolean matchesLastPayload(byte[] data) {
		// Only the oldest packet, at index 0, is compared.
		synchronized (pending) {
			if (pending.size() <= 0)
				return false;
			else {
				return Arrays.equals(((QueuedPacket) pending.get(0)).packet.getPayload(), data);
			}
		}
	}

	/**
	 * Checks if oldest pending packet is equal to the given packet.
	 */
	public boolean matchesLastPacket(DeviceMessage packet) {
		synchronized (pending) {
			if (pending.size() <= 0)
				return false;
			else {
				return packet.equals(((QueuedPacket) pending.get(0)).packet);
			}
		}
	}

	/**
	 * Checks for a pending packet with the given type and address.
	 */
	public boolean hasPacketTypeFrom(int type, DeviceModel address) {
		synchronized (pending) {
			int size = pending.size();
			for (int i = 0; i < size; ++i) {
				DeviceMessage packet = ((QueuedPacket) pending.get(i)).packet;
				if (packet.getType() == type && packet.getTargetDevice() == address) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Determines if an alert ID is pending.
	 */
	public boolean hasAlertId(int alertId) {
		// Locks on pending while addAlertId locks on alertIds, so these two do not exclude each
		// other.
		synchronized (pending) {
			int size = alertIds.size();
			for (int i = 0; i < size; ++i) {
				if ((Integer) alertIds.get(i) == alertId) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Returns number of alert IDs waiting for responses.
	 */
	public int pendingAlertCount() {
		synchronized (alertIds) {
			return alertIds.size();
		}
	}
}
