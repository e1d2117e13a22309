package app.io;

// Logging hooks; the bodies are empty, so nothing is written.
public abstract class DebugLog {
    /**
     * These bodies are empty, so calls produce no output and their arguments have no effect.
     */
    public static void logVerbose(String tag, String string) {
    }
    public static void logDebug(String tag, String string) {
    }
    public static void logInfo(String tag, String string) {
    }
    public static void logWarning(String tag, String string) {
    }
    public static void logError(String tag, String string) {
    }
}
