/*
 * Reads a box state from the message bytes. Byte 5 is the unsigned type, and bits 0 and 1 of byte
 * 6 are the active and hidden flags.
 */
package app.alertdata;

import app.message.DeviceMessage;
import app.radar.model.BoxState;

public class FlagsField extends DeviceMessage {
  public FlagsField(int offset) {
    super(offset);
  }

  public BoxState getFlags() {
    return new BoxState(getType(), isActive(), isHidden());
  }

  public int getType() {
    return getBytes()[5] & 0xff;
  }

  public boolean isActive() {
    return (getBytes()[6] & 1) != 0;
  }

  public boolean isHidden() {
    return (getBytes()[6] & 2) != 0;
  }
}
