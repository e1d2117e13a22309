// Replacement for the device packet library's refresh callback, written from its callers.
package app.listeners;

public interface ConnectionCallbacks {
    void onRefresh();
}
