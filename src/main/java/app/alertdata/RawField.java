/*
 * Adds nothing to DeviceMessage beyond constructing it at the given offset.
 */
package app.alertdata;

import app.message.DeviceMessage;

public class RawField extends DeviceMessage {
  public RawField(int offset) {
    super(offset);
  }
}
