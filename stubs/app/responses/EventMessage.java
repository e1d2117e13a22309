package app.responses;

import app.message.DeviceMessage;

/**
 * Stand-in for the device maker's packet library (not available): packet 0xF6 as the factory
 * makes it; what it carries is not shown by the code.
 */
public class EventMessage extends DeviceMessage {
    public EventMessage(int capacity) {
        super(capacity);
    }
}
