// Replacement for the device packet library's reply router, written from its callers: hands
// incoming packets to the RequestQueues waiting for their id, times those queues out, and passes
// every packet no queue takes on to the connection listener on the handler's thread.
package app.callbacks;

import android.os.Handler;

import app.message.DeviceMessage;

import java.util.ArrayList;
import java.util.List;

public class MessageRouter {
    /** How often pending queues are checked for expiry. */
    public static final long CHECK_INTERVAL = 100L;

    /** Receives the packets no request takes; may be null. */
    public volatile ConnectionListener listener;
    private final Handler handler;
    private final long timeout;
    private final List<RequestQueue> queues = new ArrayList<>();
    private final Runnable expiryCheck = this::expire;

    /** timeout: how long a sent request waits for its reply when its packet sets none. */
    public MessageRouter(ConnectionListener listener, Handler handler, long timeout) {
        this.listener = listener;
        this.handler = handler;
        this.timeout = timeout;
    }

    /** Registers a queue whose packets were sent; it waits for the ids added with addAlertId. */
    public void submit(RequestQueue queue) {
        synchronized (queues) {
            if (!queues.contains(queue)) queues.add(queue);
        }
        handler.removeCallbacks(expiryCheck);
        handler.postDelayed(expiryCheck, CHECK_INTERVAL);
    }

    public boolean hasPending() {
        synchronized (queues) {
            return !queues.isEmpty();
        }
    }

    /** Ends every waiting queue: each reports the error on the handler's thread. */
    public void clear(String error) {
        List<RequestQueue> ended = snapshot();
        synchronized (queues) {
            queues.clear();
        }
        handler.removeCallbacks(expiryCheck);
        for (RequestQueue queue : ended) {
            if (queue.errorListener != null) handler.post(() -> queue.errorListener.onError(error));
        }
    }

    /**
     * Offers the packet to the queues waiting for its id, oldest first; the first whose filter
     * accepts it is done. A packet no queue accepts goes to outbox and from there to the listener.
     */
    public void dispatch(DeviceMessage message, List<DeviceMessage> outbox) {
        for (RequestQueue queue : snapshot()) {
            if (queue.hasAlertId(message.getId()) && queue.filter != null && queue.filter.accept(message)) {
                synchronized (queues) {
                    queues.remove(queue);
                }
                return;
            }
        }
        ConnectionListener l = listener;
        if (l == null) return;
        synchronized (outbox) {
            outbox.add(message);
        }
        handler.post(() -> {
            List<DeviceMessage> ready;
            synchronized (outbox) {
                ready = new ArrayList<>(outbox);
                outbox.clear();
            }
            for (DeviceMessage m : ready) l.onPacket(m);
        });
    }

    private List<RequestQueue> snapshot() {
        synchronized (queues) {
            return new ArrayList<>(queues);
        }
    }

    private void expire() {
        long now = System.currentTimeMillis();
        for (RequestQueue queue : snapshot()) {
            if (!queue.isExpired(timeout, now)) continue;
            synchronized (queues) {
                if (!queues.remove(queue)) continue;
            }
            if (queue.errorListener != null) queue.errorListener.onError("Request timed out");
        }
        if (hasPending()) handler.postDelayed(expiryCheck, CHECK_INTERVAL);
    }
}
