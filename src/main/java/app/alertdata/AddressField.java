/*
 * Decodes a six-byte address from the message bytes, starting at index 5. It copies the bytes into
 * data on the first call and returns that same array on later calls.
 */
package app.alertdata;

import app.message.DeviceMessage;

public class AddressField extends DeviceMessage {
  public byte[] data;

  public AddressField(int offset) {
    super(offset);
  }

  @Override
  public Object decode() {
    return getAddress();
  }

  public byte[] getAddress() {
    if (data == null) {
      data = new byte[6];
      byte[] bytes = getBytes();
      for (int i = 0; i < data.length; i++) {
        data[i] = bytes[5 + i];
      }
    }
    return data;
  }
}
