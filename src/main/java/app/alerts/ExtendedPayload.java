/*
 * DeviceStatus subclass that CommandFactory builds for message type 0xf3; it adds only the int
 * constructor.
 */
package app.alerts;

import app.status.DeviceStatus;

public class ExtendedPayload extends DeviceStatus {
    public ExtendedPayload(int i) {
        super(i);
    }
}
