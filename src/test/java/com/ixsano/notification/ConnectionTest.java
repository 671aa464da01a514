/*
 * Tests Connection against the local broker that LocalBridge starts once, with a Producer as the
 * sender. Each test gets a new Connection and a connected producer in open, and close releases
 * both. Listeners add to LinkedBlockingQueues, and the tests poll these with a timeout because
 * delivery is asynchronous. The last test builds message bodies by hand to check how both
 * MessageData parsers treat a bad data length.
 */
package com.ixsano.notification;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.activemq.command.ActiveMQBytesMessage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import bridge.LocalBridge;
import fr.welrator.notifs.producer.Producer;

public class ConnectionTest {

    private Connection connection;
    private final Producer producer = new Producer();

    @BeforeAll
    static void startBridge() throws Exception {
        LocalBridge.start();
    }

    @BeforeEach
    void open() throws Exception {
        connection = new Connection("localhost", LocalBridge.PORT);
        producer.connect();
    }

    @AfterEach
    void close() throws Exception {
        producer.disconnect();
        connection.close();
    }

    /**
     * Every notification sent here has ID "7" and DST_APP=panel, so the tests can check that
     * properties arrive with the component and the data.
     */
    private void send(String component, byte[] data) throws JMSException {
        Properties properties = new Properties();
        properties.setProperty("DST_APP", "panel");
        producer.sendMessageWithData(component, "7", properties, data);
    }

    @Test
    void listenerReceivesEveryNotification() throws Exception {
        LinkedBlockingQueue<MessageData> received = new LinkedBlockingQueue<>();
        connection.createConsumer(received::add);
        send("GPS", new byte[] {1, 2, 3});

        // Waits up to five seconds instead of asserting at once, since the listener is called on a
        // delivery thread.
        MessageData msg = received.poll(5, TimeUnit.SECONDS);
        assertEquals("GPS", msg.getProperties().get("COMPONENT"));
        assertEquals("7", msg.getProperties().get("ID"));
        assertEquals("panel", msg.getProperties().get("DST_APP"));
        assertArrayEquals(new byte[] {1, 2, 3}, msg.data);
        // The expected text has a header naming the producer JavaProducer and ends with the data
        // length, which is 3 for the three bytes sent.
        assertTrue(msg.toString().contains("[msg #" + msg.id + " from JavaProducer]\n"));
        assertTrue(msg.toString().endsWith("> data.length 3"));
    }

    @Test
    void selectorNarrowsWhatAConsumerGets() throws Exception {
        LinkedBlockingQueue<MessageData> gps = new LinkedBlockingQueue<>();
        connection.createConsumer(gps::add, "COMPONENT = 'GPS'");
        // RADIO is sent first, so if the selector let it through, the first message polled would
        // carry RADIO and the assertion would fail.
        send("RADIO", new byte[0]);
        send("GPS", new byte[0]);

        assertEquals("GPS", gps.poll(5, TimeUnit.SECONDS).getProperties().get("COMPONENT"));
    }

    @Test
    void deletedConsumerGetsNoMore() throws Exception {
        LinkedBlockingQueue<MessageData> deleted = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<MessageData> kept = new LinkedBlockingQueue<>();
        Consumer consumer = connection.createConsumer(deleted::add);
        connection.createConsumer(kept::add);
        connection.deleteConsumer(consumer);
        send("GPS", new byte[0]);

        assertNotNull(kept.poll(5, TimeUnit.SECONDS));
        // This poll runs only after the kept consumer has its copy, so a short 300 ms wait keeps
        // the test quick.
        assertNull(deleted.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    void rawListenerReplacesNotificationListener() throws Exception {
        LinkedBlockingQueue<MessageData> notifications = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<Message> raw = new LinkedBlockingQueue<>();
        Consumer consumer = connection.createConsumer(notifications::add);
        // Once a raw javax.jms listener is attached, the message is expected only in raw form, and
        // the MessageData queue must stay empty.
        connection.addListenerToConsumer(consumer, raw::add);
        send("GPS", new byte[0]);

        assertEquals("GPS", raw.poll(5, TimeUnit.SECONDS).getStringProperty("COMPONENT"));
        assertTrue(notifications.isEmpty());
    }

    @Test
    void openWithoutServerFails() throws Exception {
        Connection unopened = new Connection();
        // The port was free a moment ago, so open is expected to throw ConnectionException and
        // leave the connection unopened.
        int port = LocalBridge.unusedPort();
        assertThrows(ConnectionException.class, () -> unopened.open("localhost", port));
        assertFalse(unopened.isOpened());
    }

    /** A body as Producer writes it, but with the given data length before 4 bytes of data. */
    private static BytesMessage bodyWithDataLength(int length) throws JMSException {
        // Writes a long, a byte, a long, the int data length, then four data bytes; reset puts the
        // message in read mode so the parser reads from the start.
        ActiveMQBytesMessage body = new ActiveMQBytesMessage();
        body.writeLong(0);
        body.writeByte((byte) 0);
        body.writeLong(1);
        body.writeInt(length);
        body.writeBytes(new byte[4]);
        body.reset();
        return body;
    }

    @Test
    void bothMessageDataClassesRejectADataLengthOutsideTheBody() throws Exception {
        // -1 is negative and 1000 is more than the four bytes present, so both parsers, this
        // package's and fr.welrator's, must throw JMSException.
        for (int length : new int[] {-1, 1000}) {
            assertThrows(JMSException.class, () -> MessageData.fromBytesMessage(bodyWithDataLength(length)));
            assertThrows(JMSException.class,
                    () -> fr.welrator.notifs.consumer.MessageData.fromBytesMessage(bodyWithDataLength(length)));
        }
    }
}
