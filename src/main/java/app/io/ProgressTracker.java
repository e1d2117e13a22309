/*
 * Measures elapsed wall-clock time from start(), where Long.MIN_VALUE in either field means that
 * time is not set.
 */
package app.io;

public class ProgressTracker {

    public long startTime = Long.MIN_VALUE, stopTime = Long.MIN_VALUE;

    public static final long toSeconds(long ms) {
        // Integer division truncates: 1999 ms gives 1 second.
        return ms / 1000L;
    }

    public long getElapsedMillis() {
        // Not started gives 0; started but not stopped measures up to now; a set stopTime gives
        // the fixed span between the two.
        if (startTime == Long.MIN_VALUE) {
            return 0;
        } else if (stopTime == Long.MIN_VALUE) {
            return System.currentTimeMillis() - startTime;
        }
        return stopTime - startTime;
    }

    public long getElapsedSeconds() {
        return toSeconds(getElapsedMillis());
    }

    public void reset() {
        startTime = Long.MIN_VALUE;
        stopTime = Long.MIN_VALUE;
    }

    public void start() {
        startTime = System.currentTimeMillis();
        stopTime = Long.MIN_VALUE;
    }

}
