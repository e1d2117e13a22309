/*
 * Tests one incoming device message and returns true to accept it.
 */
package app.callbacks;

import app.message.DeviceMessage;

public interface PacketFilter {
    boolean accept(DeviceMessage packet);
}
