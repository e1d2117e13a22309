// Replacement for the device packet library's transport-type enum, written from its callers.
// The ordinal is stored in preferences and dialog arguments: keep this order.
package app.bluetooth;

public enum ConnectionType {
    Demo,
    LE,
    SPP,
    Invalid
}
