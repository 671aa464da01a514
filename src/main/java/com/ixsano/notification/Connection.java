package com.ixsano.notification;

import java.util.HashMap;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Connection (using Java MS) to the bridge server
 * running on the machine.
 */
public class Connection {

    public final static String DEFAULT_HOST = "localhost";
    public final static int DEFAULT_PORT = 33633;

    /**
     * Every consumer subscribes to this one topic; a filter only narrows what a single consumer
     * receives.
     */
    private final static String TOPIC = "SAMX.NOTIF";

    private javax.jms.Connection jmsConnection;
    private Topic topic;
    private Session session;
    /**
     * Maps each Consumer handle to its JMS consumer. Consumer does not override equals, so keys
     * match by identity.
     */
    private HashMap<Consumer, MessageConsumer> messageConsumerHashMap;

    private boolean isOpened = false;
    /**
     * host and port keep their last values after close, so they can still be reported once
     * disconnected.
     */
    private String host = "none";
    private int port = -1;

    /**
     * Creates a new, not yet opened connection.
     * To create the associated jms connection and start the connection,
     * use the {@link #open} method.
     */
    public Connection() {
        messageConsumerHashMap = new HashMap<Consumer, MessageConsumer>();
    }

    /**
     * Just calls {@link #Connection()} and then {@link #open(String, int)}
     * @param host Host to connect to
     * @param port Bridge port
     * @throws ConnectionException Exception if connection is not opened
     */
    public Connection(String host, int port) throws ConnectionException {
        this();
        open(host, port);
    }

    /**
     * Creates the jms connection and starts it (i.e. establishes connection to bridge server).
     * @param host Host to connect to
     * @param port Bridge port
     * @throws ConnectionException Exception if connection is not opened
     */
    public void open(String host, int port) throws ConnectionException {
        // A second open on an opened connection is ignored, even with a different host or port.
        if (isOpened) {
            return;
        }

        // Set before connecting, so a failed open still reports the host and port that were
        // attempted.
        this.host = host;
        this.port = port;

        try {
            ConnectionFactory factory;
            factory = new ActiveMQConnectionFactory("tcp://" + host + ":" + port);
            jmsConnection = factory.createConnection();
            // Started before any consumer exists. A consumer gets messages only from the moment
            // its listener is set.
            jmsConnection.start();
            // One non-transacted, auto-acknowledge session is shared by every consumer, so JMS
            // runs their listeners one at a time on the session's delivery thread.
            session = jmsConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            topic = session.createTopic(TOPIC);
            isOpened = true;
        } catch (JMSException jmse) {
            isOpened = false;
            if (jmsConnection != null) {
                try {
                    jmsConnection.close();
                } catch (JMSException ignored) {
                }
            }
            throw new ConnectionException(jmse);
        }
    }

    /**
     * @return True only if connection opened and ready
     */
    public boolean isOpened() {
        return isOpened;
    }

    /**
     * Close all consumers (and thus MessageConsumers associated with them).
     * Then closes the session and the associated jms connection.
     * @throws ConnectionException Exception if connection is not closed correctly
     */
    public void close() throws ConnectionException {
        // Closing a connection that is unopened or already closed does nothing.
        if(!isOpened) {
            return;
        }
        try {
            // If any close fails, the JMS connection is still closed (and with it the session and
            // consumers), the map is not cleared, and the finally block marks the connection closed.
            for (MessageConsumer mc : messageConsumerHashMap.values()) {
                mc.close();
            }
            messageConsumerHashMap.clear();
            session.close();
            jmsConnection.close();
        } catch (JMSException jmse) {
            try {
                jmsConnection.close();
            } catch (JMSException ignored) {
            }
            throw new ConnectionException(jmse);
        } finally {
            isOpened = false;
        }
    }

    /**
     * Creates a message consumer (without filters) and returns a Consumer object.
     * @param listener {@link NotificationListener} whose callback is called upon incoming messages.
     * @return Consumer created
     * @throws ConnectionException Exception if consumer cannot be created
     */
    public Consumer createConsumer(NotificationListener listener) throws ConnectionException {
        return createConsumer(listener, null);
    }

    /**
     * Creates a message consumer with a filter and returns a Consumer object.
     * Filter specified with 'filter' string is a SQL-like filter
     * (ActiveMQ selector syntax).
     * @param listener {@link NotificationListener} whose callback is called upon incoming messages.
     * @param filter Filter string, or null for no filter
     * @return Consumer created
     * @throws ConnectionException Exception if consumer cannot be created
     */
    public Consumer createConsumer(NotificationListener listener, String filter) throws ConnectionException {
        // The Consumer is built first but is registered only if the JMS consumer is created.
        Consumer c = new Consumer(this, listener);
        try {
            MessageConsumer mc;
            // A null filter means no selector. Any other string is passed unchanged to JMS as a
            // selector.
            if (filter != null) {
                mc = session.createConsumer(topic, filter);
            } else {
                mc = session.createConsumer(topic);
            }
            mc.setMessageListener(new MessageHandler(listener));
            messageConsumerHashMap.put(c, mc);
            return c;
        } catch (JMSException jmse) {
            throw new ConnectionException(jmse);
        }
    }

    /**
     * Deletes the consumer and all JMS Objects associated with it.
     * @param consumer Consumer to delete
     * @throws ConnectionException Thrown when there is a problem while closing or removing the consumer
     */
    public void deleteConsumer(Consumer consumer) throws ConnectionException {
        try {
            // The consumer must come from this connection and must not have been deleted yet. Its
            // map entry is removed only after the JMS consumer closes.
            messageConsumerHashMap.get(consumer).close();
            messageConsumerHashMap.remove(consumer);
        } catch (JMSException jmse) {
            throw new ConnectionException(jmse);
        }
    }

    /**
     * Sets a ActiveMQ listener to the consumer object.
     * This is an alternative way of getting messages without using
     * Observer pattern (using NotificationListener).
     * @param consumer Consumer to add listener to
     * @param listener ActiveMQ (a.k.a JMS) message listener
     * @throws ConnectionException Exception if listener cannot be added to consumer
     */
    public void addListenerToConsumer(Consumer consumer, MessageListener listener) throws ConnectionException {
        try {
            // Replaces the MessageHandler set at creation, so the NotificationListener stops
            // receiving this consumer's messages.
            messageConsumerHashMap.get(consumer).setMessageListener(listener);
        } catch (JMSException jmse) {
            throw new ConnectionException(jmse);
        }
    }

    /**
     * Gets the host associated with this connection
     * @return Host to connect to
     */
    public String getHost() {
        return host;
    }

    /**
     * Gets the bridge port for events and notifications
     * @return Port
     */
    public int getPort() {
        return port;
    }
}
