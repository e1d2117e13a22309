/*
 * Decodes the whole payload as UTF-8 text on every call. Unlike CStringField, it neither caches
 * the result nor stops at a NUL byte.
 */
package app.alertdata;

import app.message.DeviceMessage;

import java.nio.charset.StandardCharsets;

public class TextField extends DeviceMessage {
  public TextField(int offset) {
    super(offset);
  }

  public Object decode() {
    return getText();
  }

  public String getText() {
    byte[] value = getPayload();
    return new String(value, StandardCharsets.UTF_8);
  }
}
