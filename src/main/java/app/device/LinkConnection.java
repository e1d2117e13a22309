/*
 * Implements Link on BaseConnection and forwards every transport and upgrade call to a delegate.
 * It adds a header request whose reply arrives in numbered chunks. Each request gets its own
 * decoder and queue. The queue's filter feeds replies into the decoder and hands the finished
 * slots to the callback. Its error listener passes the error text on with null slots.
 */
package app.device;

import android.content.Context;

import app.callbacks.BaseConnection;
import app.callbacks.QueuedPacket;
import app.callbacks.RequestQueue;
import app.listeners.SlotCallback;
import app.slots.CodeSlot;
import device.DeviceModel;
import app.requests.ModelRequestPacket;
import esp.upgrade.ESPUpgradeListener;
import protocol.response.PayloadMessage;
import app.upgrade3.DeviceConnection;

public class LinkConnection extends BaseConnection implements Link {

	public final DeviceConnection delegate;

	public LinkConnection(Context ctx, app.demo.BaseConnection opts, DeviceConnection delegate) {
		super(ctx, opts);
		this.delegate = delegate;
	}

	/** Appends the chunk to {@code decoder} and, once all chunks have arrived,
	 *  splits the assembled frame and delivers it to {@code callback}. */
	public static boolean collectSlots(FrameDecoder decoder, SlotCallback<CodeSlot[]> callback, PayloadMessage packet) {
		// The high nibble is the chunk's 1-based index and the low nibble is the total chunk
		// count. For example, chunk 3 of 8 is copied at byte offset 22.
		CodeSlot[] slots = decoder.addChunk(packet.getHighNibble(), packet.getLowNibble(), packet.getPayload());
		if (slots != null) {
			if (callback != null) callback.onSlots(slots, null);
			// True only when this chunk completed the set.
			return true;
		}
		return false;
	}

	/** Delivers a null slot list plus the reported error to {@code callback}. */
	public static void notifyError(SlotCallback<CodeSlot[]> callback, String s) {
		if (callback != null) callback.onSlots(null, s);
	}

	@Override
	public boolean requestHeaders(DeviceModel model, SlotCallback<CodeSlot[]> callback) {
		if (!isUpgradeChannelReady()) return false;
		// A fresh decoder per call keeps chunks from an earlier request out of this one.
		FrameDecoder decoder = new FrameDecoder();
		RequestQueue queue = new RequestQueue();
		queue.addAlertId(251);
		queue.filter = p -> collectSlots(decoder, callback, (PayloadMessage) p);
		queue.errorListener = (s) -> notifyError(callback, s);
		QueuedPacket packet = new QueuedPacket(new ModelRequestPacket(getAddress(), model), queue);
		// The minimum wait in ms after sending before the packet can expire.
		packet.delay = 8000L;
		sendPacket(packet);
		return true;
	}

	@Override public void sendPayload(byte[] data) { delegate.sendPayload(data); }
	@Override public void startUpgradeTransfer(byte[] data) { delegate.startUpgradeTransfer(data); }
	@Override public void setListener(ESPUpgradeListener listener) {
		delegate.setListener(listener);
	}

	@Override public void abortUpgrade() { delegate.abortUpgrade(); }
	@Override public void takeBusControl(DeviceModel device) { delegate.takeBusControl(device); }
	@Override public void requestVersion(String name) { delegate.requestVersion(name); }
	@Override public boolean isUpgradeChannelReady() { return delegate.isUpgradeChannelReady(); }
}
