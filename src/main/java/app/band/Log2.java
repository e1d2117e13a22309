package app.band;

// Logging is disabled; every method here does nothing.
public abstract class Log2 {
    public static void logVerbose(String tag, String message) {
    }

    public static void logDebug(String tag, String message) {
    }

    public static void logInfo(String tag, String message) {
    }

    public static void logWarning(String tag, String message) {
    }
}
