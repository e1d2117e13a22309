package protocol.listener;

import message.Message;

/**
 * Callbacks for a message being sent and its reply arriving.
 */
public interface ResponseListener {

    void onSent(Message message);
    void onReceived(Message message);

}
