/*
 * Tests the static ConsumerManager against the local broker, with MessageSender as the sender. Its
 * listeners and connection persist across tests, so each test uses its own COMPONENT and DST_APP
 * values to keep earlier listeners from adding calls. A filter is blank or a single KEY=VALUE
 * pair, matched regardless of case and surrounding spaces, and one listener may be added under
 * several filters.
 */
package fr.welrator.notifs.consumer;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bridge.LocalBridge;
import fr.welrator.notifs.consumer.exceptions.ConnectionException;
import fr.welrator.notifs.producer.MessageSender;

public class ConsumerManagerTest
{
	/**
	 * Listeners add a label here, so the order of the labels records the order of the calls.
	 */
	private final LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<String>();

	@BeforeAll
	static void startBridge() throws Exception
	{
		LocalBridge.start();
	}

	private static void send(String component, String dstApp) throws Exception
	{
		Properties properties = new Properties();
		properties.setProperty("DST_APP", dstApp);
		MessageSender.sendMessage(component, "1", properties);
	}

	@Test
	void filtersPickTheListenersThatAMessageReaches() throws Exception
	{
		ConsumerManager.addListener(" ", msg -> calls.add("all " + msg.properties.get("ID")));
		ConsumerManager.addListener(" dst_app = Nav ", msg -> calls.add("dst_app"));
		ConsumerManager.addListener("COMPONENT=filter", msg -> calls.add("component"));
		MessageDataListener both = msg -> calls.add("both");
		ConsumerManager.addListener("DST_APP=NAV", both);
		ConsumerManager.addListener("component=FILTER", both);
		ConsumerManager.addListener("COMPONENT=OTHER", msg -> calls.add("other"));
		// "Filter"/"nav" matches every filter except COMPONENT=OTHER: the blank one, two DST_APP
		// filters and two COMPONENT filters, which makes five calls, with "both" once for each
		// filter it was added under.
		send("Filter", "nav");

		List<String> got = new ArrayList<String>();
		for (int i = 0; i < 5; i++)
		{
			got.add(calls.poll(5, TimeUnit.SECONDS));
		}
		// Expected order: the blank filter first, then the DST_APP listeners, then the COMPONENT
		// listeners, each group in the order it was added.
		assertEquals(List.of("all 1", "dst_app", "both", "component", "both"), got);
		assertNull(calls.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	void malformedFilterOrUnknownTypeIsRejected()
	{
		// A filter with more than one '=' and a key other than COMPONENT or DST_APP are both
		// rejected.
		assertThrows(IllegalArgumentException.class, () -> ConsumerManager.addListener("A=B=C", msg -> {}));
		assertThrows(IllegalArgumentException.class, () -> ConsumerManager.addListener("SOURCE=GPS", msg -> {}));
	}

	@Test
	void connectsToHostAndPortThenDisconnects()
	{
		ConsumerManager.disconnect();
		ConsumerManager.connect("localhost", LocalBridge.PORT);
		assertTrue(ConsumerManager.isConnected());
		ConsumerManager.disconnect();
		assertFalse(ConsumerManager.isConnected());
		ConsumerManager.connect("localhost", LocalBridge.PORT);
		assertTrue(ConsumerManager.isConnected());
	}

	@Test
	void removedListenerLeavesEveryFilter() throws Exception
	{
		MessageDataListener removed = msg -> calls.add("removed");
		ConsumerManager.addListener("", removed);
		ConsumerManager.addListener("DST_APP=REMOVE", removed);
		ConsumerManager.addListener("COMPONENT=REMOVE", removed);
		ConsumerManager.addListener("COMPONENT=REMOVE", msg -> calls.add("kept"));
		// One call removes the listener from all three filters, so only the separate "kept"
		// listener answers.
		ConsumerManager.removeListener(removed);
		send("REMOVE", "REMOVE");

		assertEquals("kept", calls.poll(5, TimeUnit.SECONDS));
	}

	@Test
	void withoutServerSubscribingAndSendingFail() throws Exception
	{
		ConsumerManager.disconnect();
		MessageSender.disconnect();
		// With the broker stopped, subscribing is expected to throw ConnectionException and
		// sending IllegalStateException; finally restarts the broker for the tests that follow.
		LocalBridge.stop();
		try
		{
			assertThrows(ConnectionException.class, () -> ConsumerManager.addListener("", msg -> {}));
			assertThrows(IllegalStateException.class, () -> send("NONE", "NONE"));
		}
		finally
		{
			LocalBridge.start();
		}
	}
}
