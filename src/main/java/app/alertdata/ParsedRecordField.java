/*
 * Lazily parses the message bytes from index 5 into a SweepDefinition and keeps it in parsed, so
 * later getParsed or decode calls reuse it.
 */
package app.alertdata;

import app.message.DeviceMessage;
import app.radar.model.SweepDefinition;

public class ParsedRecordField extends DeviceMessage {
  public SweepDefinition parsed;

  public ParsedRecordField(int offset) {
    super(offset);
  }

  @Override
  public Object decode() {
    return getParsed();
  }

  public SweepDefinition getParsed() {
    if (parsed == null) {
      parsed = new SweepDefinition();
      byte[] bytes = getBytes();
      parsed.readFrom(bytes, 5);
    }
    return parsed;
  }
}
