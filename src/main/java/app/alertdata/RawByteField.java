/*
 * Decodes to byte 5 of the message bytes, boxed as a Byte.
 */
package app.alertdata;

import app.message.DeviceMessage;

public class RawByteField extends DeviceMessage {
  public RawByteField(int offset) {
    super(offset);
  }

  public Object decode() {
    return getBytes()[5];
  }
}
