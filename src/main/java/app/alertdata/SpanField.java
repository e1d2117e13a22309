/*
 * Wraps the message bytes in an ActiveAlert built with the arguments 5 and 7. A new one is created
 * on every call, with no caching.
 */
package app.alertdata;

import app.message.DeviceMessage;
import app.radar.model.ActiveAlert;

public class SpanField extends DeviceMessage {
  public SpanField(int offset) {
    super(offset);
  }

  @Override
  public Object decode() {
    return getSpan();
  }

  public ActiveAlert getSpan() {
    byte[] bytes = getBytes();
    return new ActiveAlert(bytes, 5, 7);
  }
}
