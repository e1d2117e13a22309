/*
 * Runs a one-time cancellation that calls a registered listener and then cancels a platform
 * CancellationSignal. cancel() flips canceled and cancelInProgress under the monitor, runs both
 * callbacks after releasing it, then clears cancelInProgress and wakes waiters.
 * setOnCancelListener first waits in waitUntilIdle until no cancel callback is running, so a
 * listener swap never overlaps one. A listener registered after cancellation is called at once.
 */
package app.compat;

import android.os.CancellationSignal;

public final class CancellationController {

    public Object cancellationSignal;

    public OnCancelListener cancelListener;

    public boolean canceled;

    public boolean cancelInProgress;

    public void cancel() {
        OnCancelListener listener;
        Object signal;
        // The listener and signal are captured under the lock and used after it is released, so
        // the callbacks run without holding the monitor.
        synchronized (this) {
            // A second or later cancel returns here, so the listener and signal fire at most once.
            if (canceled) {
                return;
            }
            canceled = true;
            cancelInProgress = true;
            listener = cancelListener;
            signal = cancellationSignal;
        }
        try {
            if (listener != null) {
                listener.onCancel();
            }
            if (signal != null) {
                ((CancellationSignal) signal).cancel();
            }
        } finally {
            // Runs even if a callback throws; otherwise cancelInProgress would stay true and
            // setOnCancelListener would wait forever.
            synchronized (this) {
                cancelInProgress = false;
                notifyAll();
            }
        }
    }

    public void setOnCancelListener(OnCancelListener listener) {
        synchronized (this) {
            waitUntilIdle();
            if (cancelListener == listener) {
                return;
            }
            cancelListener = listener;

            if (!canceled || listener == null) {
                return;
            }
        }
        // Already canceled: notify the new listener outside the lock
        listener.onCancel();
    }

    /**
     * Callers must hold this object's monitor, since wait() requires it. An interrupt is caught
     * and the loop keeps waiting until the flag clears.
     */
    public final void waitUntilIdle() {
        while (cancelInProgress) {
            try {
                wait();
            } catch (InterruptedException ex) {
            }
        }
    }

    public interface OnCancelListener {
        void onCancel();
    }
}
