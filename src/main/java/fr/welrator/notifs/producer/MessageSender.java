/*
 * Static entry point that sends notifications through one shared Producer. Each send method first
 * connects with the default host and port if the flag is false. If that connect fails, the method
 * throws IllegalStateException. Otherwise it passes its arguments unchanged to the matching
 * Producer overload. Static and instance methods share the same static producer and flag, so a
 * connection opened through one is reused by all of them.
 */
package fr.welrator.notifs.producer;

import java.util.Properties;

import javax.jms.JMSException;

/**
 * 
 *         Send Message on server
 */
public class MessageSender {
	/**
	 * This field is public and mutable. If it is replaced, g_isConnected must be kept in step with
	 * the new producer's state.
	 */
	public static Producer g_usedProducer = new Producer();
	public static boolean g_isConnected = false;

	/**
	 * A JMSException here only leaves the flag false. The caller then gets IllegalStateException
	 * instead of the broker's error.
	 */
	private static void connect() {
		try {
			g_usedProducer.connect();
			g_isConnected = true;
		} catch (JMSException e) {
			g_isConnected = false;
		}
	}

	/**
	 * Send a message with no data
	 * 
	 * @param component
	 * @param id
	 * @param properties
	 * @throws JMSException
	 */

	public static void sendMessage(String component, String id, Properties properties) throws JMSException {
		// The first check tries a lazy connect. The second turns a failed attempt into an
		// exception before the producer is used.
		if (!g_isConnected) {
			connect();
		}

		if (!g_isConnected) {
			throw new IllegalStateException("Connection to server fail ");

		}
		g_usedProducer.sendMessage(component, id, properties);
	}

	/**
	 * Same pattern as the static overload, with the subcomponent passed through to the producer.
	 */
	public void sendMessage(String component, String subcomponent, String id, Properties properties)
			throws JMSException {
		if (!g_isConnected) {
			connect();
		}

		if (!g_isConnected) {
			throw new IllegalStateException("Connection to server fail ");
		}
		g_usedProducer.sendMessage(component, subcomponent, id, properties);
	}

	public void sendMessageWithData(String component, String id, Properties properties, byte[] datas)
			throws JMSException {
		if (!g_isConnected) {
			connect();
		}

		if (!g_isConnected) {
			throw new IllegalStateException("Connection to server fail ");
		}
		g_usedProducer.sendMessageWithData(component, id, properties, datas);
	}

	public void sendMessageWithData(String component, String subcomponent, String id, Properties properties,
			byte[] datas) throws JMSException {
		if (!g_isConnected) {
			connect();
		}

		if (!g_isConnected) {
			throw new IllegalStateException("Connection to server fail ");
		}
		g_usedProducer.sendMessageWithData(component, subcomponent, id, properties, datas);
	}

	/**
	 * Send a message with no data
	 * 
	 * @param component
	 * @param id
	 * @param properties
	 * @param timeToLive
	 * @throws JMSException
	 */
	public static void sendMessage(String component, String id, Properties properties, long timeToLIve)
			throws JMSException {
		// Time to live is in milliseconds, as in JMS. Overloads that take no time to live use the
		// producer's default value.
		if (!g_isConnected) {
			connect();
		}

		if (!g_isConnected) {
			throw new IllegalStateException("Connection to server fail ");

		}
		g_usedProducer.sendMessage(component, id, properties, timeToLIve);
	}

	public void sendMessage(String component, String subcomponent, String id, Properties properties, long timeToLIve)
			throws JMSException {
		if (!g_isConnected) {
			connect();
		}

		if (!g_isConnected) {
			throw new IllegalStateException("Connection to server fail ");
		}
		g_usedProducer.sendMessage(component, subcomponent, id, properties, timeToLIve);
	}

	/**
	 * Send a message with data
	 * 
	 * @param component
	 * @param id
	 * @param properties
	 * @param datas
	 * @param timeToLive
	 * @throws JMSException
	 */
	public void sendMessageWithData(String component, String id, Properties properties, byte[] datas,
			long timeToLIve) throws JMSException {
		if (!g_isConnected) {
			connect();
		}

		if (!g_isConnected) {
			throw new IllegalStateException("Connection to server fail ");
		}
		g_usedProducer.sendMessageWithData(component, id, properties, datas, timeToLIve);
	}

	public void sendMessageWithData(String component, String subcomponent, String id, Properties properties,
			byte[] datas, long timeToLIve) throws JMSException {
		if (!g_isConnected) {
			connect();
		}

		if (!g_isConnected) {
			throw new IllegalStateException("Connection to server fail ");
		}
		g_usedProducer.sendMessageWithData(component, subcomponent, id, properties, datas, timeToLIve);
	}

	public static void disconnect() {
		// If closing throws, the error is printed and the flag stays true.
		if (g_isConnected) {
			try {
				g_usedProducer.disconnect();
				g_isConnected = false;
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Calls the static disconnect, which closes the connection shared by every caller, not only
	 * this instance.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		disconnect();
	}

}
