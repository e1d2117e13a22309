/*
 * Reads byte 5 of the message bytes sign-extended to int, so both decode and getValue return -128
 * to 127.
 */
package app.alertdata;

import app.message.DeviceMessage;

public class SignedByteField extends DeviceMessage {
  public SignedByteField(int offset) {
    super(offset);
  }

  public Object decode() {
    return (int) getBytes()[5];
  }

  public int getValue() {
    byte[] data = getBytes();
    return (int) data[5];
  }
}
