/*
 * Tests Producer and the static MessageSender by listening through ConsumerManager on COMPONENT
 * values used only in this class. The listener field holds one fixed reference so that
 * removeListener after each test removes exactly what that test added. Senders publish and
 * disconnect before the queue is read, and messages are expected in the order they were sent.
 */
package fr.welrator.notifs.producer;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bridge.LocalBridge;
import fr.welrator.notifs.consumer.ConsumerManager;
import fr.welrator.notifs.consumer.MessageData;
import fr.welrator.notifs.consumer.MessageDataListener;

public class ProducerTest {
	private final LinkedBlockingQueue<MessageData> received = new LinkedBlockingQueue<MessageData>();
	private final MessageDataListener listener = received::add;

	@BeforeAll
	static void startBridge() throws Exception {
		LocalBridge.start();
	}

	@AfterEach
	void removeListener() {
		ConsumerManager.removeListener(listener);
	}

	@Test
	void producerPublishesNotifications() throws Exception {
		ConsumerManager.addListener("COMPONENT=PRODUCER", listener);
		Producer producer = new Producer();
		producer.connect("localhost", LocalBridge.PORT);
		Properties properties = new Properties();
		properties.setProperty("DST_APP", "nav");
		// The five-argument form carries the sub-component "radio", which arrives as
		// SUB_COMPONENT; sendMessageWithData has no such argument and its message arrives with an
		// empty SUB_COMPONENT.
		producer.sendMessage("PRODUCER", "radio", "1", properties, 60000);
		producer.sendMessageWithData("PRODUCER", "2", properties, "abc".getBytes());
		producer.disconnect();

		MessageData first = received.poll(5, TimeUnit.SECONDS);
		assertEquals("radio", first.properties.get("SUB_COMPONENT"));
		assertEquals("1", first.properties.get("ID"));
		assertEquals("nav", first.properties.get("DST_APP"));
		assertEquals("JavaProducer", first.prodName);
		MessageData second = received.poll(5, TimeUnit.SECONDS);
		assertEquals("", second.properties.get("SUB_COMPONENT"));
		assertEquals("2", second.properties.get("ID"));
		// The data bytes "abc" end the printed text after the "> " marker.
		assertTrue(second.toString().endsWith("> abc"));
	}

	@Test
	void producerRejectsNullArgumentsAndSendsBeforeConnect() {
		Producer producer = new Producer();
		Properties properties = new Properties();
		// Each null argument is rejected with IllegalArgumentException on an unconnected producer;
		// only the final call, with valid arguments, reaches the missing connection and gets
		// IllegalStateException, so arguments are checked first.
		assertThrows(IllegalArgumentException.class, () -> producer.sendMessage(null, "1", properties, 0));
		assertThrows(IllegalArgumentException.class, () -> producer.sendMessage("C", null, "1", properties, 0));
		assertThrows(IllegalArgumentException.class, () -> producer.sendMessage("C", null, properties, 0));
		assertThrows(IllegalArgumentException.class, () -> producer.sendMessage("C", "1", null, 0));
		assertThrows(IllegalArgumentException.class, () -> producer.sendMessageWithData("C", "1", properties, null, 0));
		assertThrows(IllegalStateException.class, () -> producer.sendMessage("C", "1", properties, 0));
	}

	@Test
	void messageSenderConnectsLazilyAndHandsOnToProducer() throws Throwable {
		ConsumerManager.addListener("COMPONENT=SENDER", listener);
		// Starting disconnected shows that the static send opens the connection on first use.
		MessageSender.disconnect();
		MessageSender.sendMessage("SENDER", "1", new Properties());
		// A fresh instance is expected to publish through the same connection as the static
		// method.
		new MessageSender().sendMessageWithData("SENDER", "2", new Properties(), new byte[] {'x'});
		// A collected instance must not leave the shared producer closed while flagged connected.
		new MessageSender().finalize();
		MessageSender.sendMessage("SENDER", "3", new Properties());
		MessageSender.disconnect();

		assertEquals("1", received.poll(5, TimeUnit.SECONDS).properties.get("ID"));
		assertArrayEquals(new byte[] {'x'}, received.poll(5, TimeUnit.SECONDS).data);
		assertEquals("3", received.poll(5, TimeUnit.SECONDS).properties.get("ID"));
		// The flag is read directly, which works because the test is in the same package.
		assertFalse(MessageSender.g_isConnected);
	}
}
