/*
 * Reads byte 5 of the message bytes as a signed int, in the range -128 to 127.
 */
package app.alertdata;

import app.message.DeviceMessage;

public class IntField extends DeviceMessage {
  public IntField(int offset) {
    super(offset);
  }

  public Object decode() {
    return getValue();
  }

  public int getValue() {
    byte[] bytes = getBytes();
    return (int) bytes[5];
  }
}
