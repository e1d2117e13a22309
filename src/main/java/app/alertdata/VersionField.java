/*
 * Formats bytes 5 and 6 as a dotted version and caches it after the first call. Each byte is
 * signed, so 2 and 10 give "2.10" and 0x80 gives -128.
 */
package app.alertdata;

import app.message.DeviceMessage;

public class VersionField extends DeviceMessage {
  public String version = null;

  public VersionField(int offset) {
    super(offset);
  }

  @Override
  public Object decode() {
    return getVersion();
  }

  public String getVersion() {
    if (version == null) {
      byte[] bytes = getBytes();
      version = Byte.toString(bytes[5]) + '.' + Byte.toString(bytes[6]);
    }
    return version;
  }
}
