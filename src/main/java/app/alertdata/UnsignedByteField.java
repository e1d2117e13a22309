/*
 * Reads byte 5 of the message bytes masked to 0–255, so 0xFF yields 255 rather than -1.
 */
package app.alertdata;

import app.message.DeviceMessage;

public class UnsignedByteField extends DeviceMessage {
  public UnsignedByteField(int offset) {
    super(offset);
  }

  @Override
  public Object decode() {
    return getValue();
  }

  public int getValue() {
    byte[] bytes = getBytes();
    return bytes[5] & 0xff;
  }
}
