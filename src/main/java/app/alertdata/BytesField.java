/*
 * Returns the message payload, which is fetched on the first call and kept in data for later
 * calls.
 */
package app.alertdata;

import app.message.DeviceMessage;

public class BytesField extends DeviceMessage {
  public byte[] data;

  public BytesField(int offset) {
    super(offset);
  }

  public byte[] getData() {
    if (data == null) {
      data = getPayload();
    }
    return data;
  }
}
