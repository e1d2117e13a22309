// Replacement for the device packet library's connection-state enum, written from its callers.
// The ordinal travels in the transport handler's message 445 (arg1).
package app.bluetooth;

public enum ConnectionState {
    Connecting,
    Connected,
    ConnectionFailed,
    ConnectionLost,
    Disconnected
}
