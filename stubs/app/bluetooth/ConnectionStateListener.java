// Replacement for the device packet library's connection-state listener, written from its callers.
package app.bluetooth;

public interface ConnectionStateListener {
    /** Called on the main thread; demo is true when the change comes from a demo transport. */
    void onConnectionStateChanged(ConnectionState state, boolean demo);
}
