package com.ixsano.notification;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * JMS Message Listener, which listens messages and passes
 * them to the {@link NotificationListener#notificationReceived}
 * callback.
 */
public class MessageHandler implements MessageListener {

    private NotificationListener listener;

    public MessageHandler(NotificationListener l) {
        listener = l;
    }

    /**
     * A parse error is printed and the message is dropped. The listener is not called for that
     * message.
     */
    public void onMessage(Message msg) {
        try {
            MessageData data = MessageData.fromBytesMessage((BytesMessage) msg);
            listener.notificationReceived(data);
        } catch (JMSException jmse) {
            jmse.printStackTrace();
        }

    }

}
