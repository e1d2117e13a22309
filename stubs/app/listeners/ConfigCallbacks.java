// Replacement for the device packet library's configuration callback, written from its callers.
package app.listeners;

public interface ConfigCallbacks {
    /** The device reports its name (the demo transport posts its script's status lines here). */
    void onDeviceNameChanged(String name);
}
