package com.ixsano.notification;

/**
 * Consumer class for notifications received from the notification bridge.
 * Do not instantiate this class manually, create it using the
 * {@link Connection#createConsumer(com.ixsano.notification.NotificationListener)}
 * method.
 */
public class Consumer {

    private Connection connection;
    private NotificationListener listener;
    private String selector = null;

    /**
     * Instances are compared by identity, so each one is a separate key in its connection's
     * consumer map.
     */
    public Consumer(Connection connection, NotificationListener listener) {
        this.connection = connection;
        this.listener = listener;
    }
    public Consumer(Connection connection, NotificationListener listener, String filter) {
        this(connection, listener);
        selector = filter;
    }

}
