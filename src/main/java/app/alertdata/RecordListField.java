/*
 * Decodes up to three 5-byte FrequencyStep entries from the message payload and drops any whose
 * range flag is set. countFor turns a byte length into an entry count; getEntries applies it to
 * the payload length and getEntryCount to the length in header byte 4.
 */
package app.alertdata;

import app.message.DeviceMessage;
import app.radar.model.FrequencyStep;

public class RecordListField extends DeviceMessage {
  public RecordListField(int offset) {
    super(offset);
  }

  @Override
  public Object decode() {
    return getEntries();
  }

  public int getFlagCount() {
    byte[] bytes = getBytes();
    return bytes[5] & 0x0f;
  }

  public FrequencyStep[] getEntries() {
    byte[] data = getPayload();
    int count = countFor(data.length);
    FrequencyStep[] value = new FrequencyStep[count];
    int j = 0;
    for (int i = 0; i < count; i++) {
      FrequencyStep entry = new FrequencyStep();
      // Entry i starts at payload offset i*5, and countFor only counts whole 5-byte slots. For
      // example, a 12-byte payload gives 2 entries, at offsets 0 and 5.
      entry.readFrom(data, i * 5);
      if (!entry.hasRangeFlag()) {
        value[j++] = entry;
      }
    }
    // When any entries were dropped, the kept ones sit at the front of value with nulls after
    // them. They are copied into an array of exactly j, so callers see no null holes.
    if (j != count) {
      FrequencyStep[] trimmed = new FrequencyStep[j];
      int k = 0;
      for (int i = 0; i < count; i++) {
        FrequencyStep entry = value[i];
        if (entry != null && !entry.hasRangeFlag()) {
          trimmed[k++] = entry;
        }
      }
      value = trimmed;
    }
    return value;
  }

  public int getEntryCount() {
    byte[] header = getBytes();
    int length = (int) header[4];
    // Length is taken from header byte 4 and reduced by one for message ids that hasTrailingByte
    // accepts, before conversion to a count.
    if (DeviceMessage.hasTrailingByte(getMessageId()))
      length = length - 1;
    return countFor(length);
  }

  // Entries are 5 bytes each, at most 3.
  public final int countFor(int length) {
    if (5 * 3 <= length) {
      return 3;
    } else if (5 * 2 <= length) {
      return 2;
    } else if (5 * 1 <= length) {
      return 1;
    }
    return 0;
  }
}
