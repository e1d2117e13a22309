// Replacement for the device packet library's result callback, written from its callers.
package app.listeners;

public interface ResultCallback {
    /** error is null on success. */
    void onComplete(String error);

    default void onResult(String error) {
        onComplete(error);
    }
}
