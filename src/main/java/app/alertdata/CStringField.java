/*
 * Decodes the payload as a NUL-terminated string, one byte per char, and caches the result in
 * text. A static helper parses the number that follows a leading letter.
 */
package app.alertdata;

import app.message.DeviceMessage;

public class CStringField extends DeviceMessage {
  public String text;

  public CStringField(int offset) {
    super(offset);
  }

  /**
   * Parses the number after a leading letter in a 7-character string; 0 otherwise.
   */
  public static double parseValue(String mhz) {
    double value = 0;
    try {
      // For example "K24.150" has length 7 and starts with a letter, so 24.15 is returned. A parse
      // failure, or a null argument, is caught and leaves 0.
      if (mhz.length() == 7 && Character.isAlphabetic(mhz.codePointAt(0))) {
        value = Double.parseDouble(mhz.substring(1));
      }
    } catch (Exception ignored) {
    }
    return value;
  }

  @Override
  public Object decode() {
    return getText();
  }

  public String getText() {
    if (text == null) {
      byte[] data = getPayload();
      StringBuilder buf = new StringBuilder();
      for (int i = 0; i < data.length; i++) {
        char ch = (char) data[i];
        if (ch == '\0')
          break;
        buf.append(ch);
      }
      text = buf.toString();
    }
    return text;
  }
}
