package app.io;

import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

public class MutableValue<T> extends MutableLiveData<T> {

    /**
     * Set on every setValue(...) and cleared by the first delivery, so each value reaches an observer at
     * most once.
     */
    public final AtomicBoolean pending = new AtomicBoolean(false);

    @Override
    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        if (hasActiveObservers()) {
            // Every wrapped observer competes for the same flag, so only the first to run after a
            // set is notified.
            Log.w("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.");
        }
        // Only a value set since the last delivery reaches the observer
        super.observe(owner, t -> {
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(t);
            }
        });
    }

    @Override
    public void setValue(T t) {
        pending.set(true);
        super.setValue(t);
    }

    /**
     * Sets a null value.
     */
    public void call() {
        // Fires a pending event with null as its value.
        setValue(null);
    }

}
