/*
 * Exposes byte 5 of the message bytes: decode boxes it as a Byte, and getValue widens it to a
 * signed int.
 */
package app.alertdata;

import app.message.DeviceMessage;

public class IndexedField extends DeviceMessage {
  public IndexedField(int offset) {
    super(offset);
  }

  public Object decode() {
    return getBytes()[5];
  }

  public int getValue() {
    return getBytes()[5];
  }
}
