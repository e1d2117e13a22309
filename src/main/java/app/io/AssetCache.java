/*
 * Holds three executors that callers share: one for disk work, one for network work, and one that
 * runs tasks on the Android main thread. The no-argument constructor builds the default set, and
 * the three-argument constructor takes executors from the caller.
 */
package app.io;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Global executor pools for the whole application.
 */
public class AssetCache {

    private static final int THREAD_COUNT = 3;

    public final Executor diskIO;

    public final Executor mainThread;

    public final ExecutorService networkIO;

    public AssetCache(ExecutorService diskIO, ExecutorService networkIO, Executor mainThread) {
        this.diskIO = diskIO;
        this.networkIO = networkIO;
        this.mainThread = mainThread;
    }

    public AssetCache() {
        // Default sizes: three threads for disk work and twice that, six, for network work.
        this(Executors.newFixedThreadPool(THREAD_COUNT),
                Executors.newFixedThreadPool(THREAD_COUNT * 2),
                new MainThreadExecutor());
    }

    public Executor getDiskIO() {
        return diskIO;
    }

    public Executor getMainThread() {
        return mainThread;
    }

    public ExecutorService getNetworkIO() {
        return networkIO;
    }

    public static class MainThreadExecutor implements Executor {
        public final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            // Queues the task on the main looper, so it runs later on the main thread even when
            // execute is called from that thread.
            mainThreadHandler.post(command);
        }
    }
}
