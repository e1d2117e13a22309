// Replacement for the device packet library's reply callback, written from its callers.
package app.listeners;

public interface SlotCallback<T> {
    /** result is null when error is set. */
    void onSlots(T result, String error);
}
