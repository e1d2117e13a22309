/*
 * Reads byte 5 of the message bytes as a signed int, so 0xFF yields -1.
 */
package app.alertdata;

import app.message.DeviceMessage;

public class ByteField extends DeviceMessage {
  public ByteField(int offset) {
    super(offset);
  }

  @Override
  public Object decode() {
    return getValue();
  }

  public int getValue() {
    byte[] bytes = getBytes();
    return (int) bytes[5];
  }
}
