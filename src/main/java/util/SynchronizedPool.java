/*
 * Object pool whose acquire and release run under one shared lock, so several threads can use it
 * together.
 */
package util;

import androidx.core.util.Pools;
import androidx.core.util.Preconditions;

public class SynchronizedPool extends Pools.SimplePool {

    public final Object lock = new Object();

    public SynchronizedPool(int maxPoolSize) {
        super(maxPoolSize);
    }

    @Override
    public boolean release(Object instance) {
        // Null is rejected before the lock is taken; acquire returns null when the pool is empty.
        Preconditions.checkNotNull(instance, "instance");
        synchronized (lock) {
            return super.release(instance);
        }
    }

    @Override
    public Object acquire() {
        synchronized (lock) {
            return super.acquire();
        }
    }

}
