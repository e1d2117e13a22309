/*
 * Message whose data is a ConfigData, parsed on first request from its bytes starting at offset 5.
 */
package app.alerts;

import app.config.ConfigData;
import app.message.DeviceMessage;

public class ConfigPayload extends DeviceMessage {
    public ConfigData _config = null;

    public ConfigPayload(int i) {
        super(i);
    }

    @Override
    public Object getData() {
        return getConfig();
    }

    public ConfigData getConfig() {
        // Parsing runs once; any non-null _config, including one assigned directly, is returned as
        // is.
        if (_config == null) {
            _config = new ConfigData();

            byte[] bytes = getBytes();
            _config.parse(bytes, 5);
        }
        return _config;
    }
}
