package protocol.listener;

import message.Message;

/**
 * Callbacks for the start and end of a message exchange.
 */
public interface ConnectionListener {

    void onStarted(Message message);
    void onFinished(Message message);

}
