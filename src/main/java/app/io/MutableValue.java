package app.io;

import android.util.Log;

import androidx.lifecycle.n_2;
import androidx.lifecycle.t_2;
import androidx.lifecycle.u_2;

import java.util.concurrent.atomic.AtomicBoolean;

public class MutableValue<T> extends t_2<T> {

    /**
     * Set on every m(...) and cleared by the first delivery, so each value reaches an observer at
     * most once.
     */
    public final AtomicBoolean pending = new AtomicBoolean(false);

    @Override
    public void g(n_2 owner, u_2<? super T> observer) {
        if (f()) {
            // Every wrapped observer competes for the same flag, so only the first to run after a
            // set is notified.
            Log.w("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.");
        }
        // Only a value set since the last delivery reaches the observer
        super.g(owner, t -> {
            if (pending.compareAndSet(true, false)) {
                observer.c(t);
            }
        });
    }

    @Override
    public void m(T t) {
        pending.set(true);
        super.m(t);
    }

    /**
     * Sets a null value.
     */
    public void call() {
        // Fires a pending event with null as its value.
        m(null);
    }

}
