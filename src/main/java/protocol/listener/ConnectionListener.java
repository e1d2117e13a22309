/*
 * Callbacks that receive a DeviceMessage when an exchange starts and when it finishes.
 */
package protocol.listener;

import app.message.DeviceMessage;

public interface ConnectionListener {

    void onStarted(DeviceMessage message);
    void onFinished(DeviceMessage message);

}
