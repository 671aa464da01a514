package com.ixsano.notification;

import javax.jms.JMSException;

/**
 * Thrown when the connection to the bridge server, or one of its consumers,
 * cannot be opened, used or closed.
 */
public class ConnectionException extends Exception {

    public ConnectionException(JMSException cause) {
        super(cause);
    }

}
