package com.ixsano.notification;

/**
 * Simple callback interface for notification listeners.
 * Use as a last parameter to {@link Connection#createConsumer(NotificationListener)}.
 */
public interface NotificationListener {

    /**
     * Called on the JMS delivery thread, once for each parsed message.
     */
    public void notificationReceived(MessageData msg);

}
