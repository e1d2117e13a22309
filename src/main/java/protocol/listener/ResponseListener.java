/*
 * Callbacks that receive a DeviceMessage once it is sent and once it is received.
 */
package protocol.listener;

import app.message.DeviceMessage;

public interface ResponseListener {

    void onSent(DeviceMessage message);
    void onReceived(DeviceMessage message);

}
