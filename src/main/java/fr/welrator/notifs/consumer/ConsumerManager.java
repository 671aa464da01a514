package fr.welrator.notifs.consumer;

import fr.welrator.notifs.consumer.exceptions.ConnectionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * Manage connection to the JMS server depending des 0-N listeners
 * 
 * 
 */
public class ConsumerManager {

	/**
	 * All state is static: one shared connection and the listener maps, keyed by the trimmed,
	 * upper-cased filter value. The collections are concurrent, since listeners are added and
	 * removed on the caller's thread while messages are dispatched on the JMS delivery thread.
	 */
	private static ConsumerConnection g_connection = new ConsumerConnection();
	private static boolean g_isConnected = false;
	private static ConcurrentHashMap<String, List<MessageDataListener>> g_dstapp_listeners = new ConcurrentHashMap<String, List<MessageDataListener>>();
	private static ConcurrentHashMap<String, List<MessageDataListener>> g_componant_listeners = new ConcurrentHashMap<String, List<MessageDataListener>>();
	private static List<MessageDataListener> g_noFilter_listener = new CopyOnWriteArrayList<MessageDataListener>();

	private static ManagerMessageListener listeners_manager;

	public static boolean isConnected() {
		return g_isConnected;
	}

	public static boolean connect() {
		if (isConnected()) {
			return true;
		}
		// A new dispatcher is made on each connect. It reads the static maps, so listeners
		// registered before it still receive messages.
		listeners_manager = new ManagerMessageListener();
		try {
			g_connection.connect(listeners_manager);
			g_isConnected = true;

			return true;
		} catch (ConnectionException e) {
			return false;
		}
	}

	public static void connect(String host, int port) throws ConnectionException {
		listeners_manager = new ManagerMessageListener();
		g_connection.connect(host, port, listeners_manager);
		g_isConnected = true;
	}

	public static void disconnect() {
		if (isConnected()) {
			g_connection.disconnect();
			g_isConnected = false;
		}
	}

	// Filter must be like TYPE=VALUE
	// or empty if you wan't a listener fto receive all data
	// Filter TYPE can be one of these value : DST_APP, COMPONENT
	/**
	 * Register a listener to receive message filter by filter param
	 * 
	 * @param filter
	 *            : must be like TYPE=VALUE. TYPE can be DST_APP or COMPONENT
	 * @param listener
	 *            : the listener
	 * @throws ConnectionException
	 */
	public static void addListener(String filter, MessageDataListener listener) throws ConnectionException {
		if (!isConnected()) {
			connect();
		}

		if (!isConnected()) {
			throw new ConnectionException("Connection to server fail ");
		}

		// An empty or blank filter registers the listener for every message.
		if (filter.trim().isEmpty()) {
			g_noFilter_listener.add(listener);
			return;
		}

		// Must give exactly two parts. "DST_APP=" gives one part and "A=B=C" gives three, and both
		// are rejected.
		String data[] = filter.split("=");
		if (data.length != 2) {
			throw new IllegalArgumentException("filter format is TYPE=VALUE");
		}

		String type = data[0];
		String value = data[1];

		// Stored trimmed and upper-cased. The dispatcher normalises the message property the same
		// way, so the filter "DST_APP= app1" matches the property "App1".
		String usedValue = value.trim().toUpperCase();
		if (type.trim().equalsIgnoreCase("DST_APP")) {
			List<MessageDataListener> list = g_dstapp_listeners.get(usedValue);
			if (list == null) {
				list = new CopyOnWriteArrayList<MessageDataListener>();
				g_dstapp_listeners.put(usedValue, list);
			}
			list.add(listener);
		} else if (type.trim().equalsIgnoreCase("COMPONENT")) {
			List<MessageDataListener> list = g_componant_listeners.get(usedValue);
			if (list == null) {
				list = new CopyOnWriteArrayList<MessageDataListener>();
				g_componant_listeners.put(usedValue, list);
			}
			list.add(listener);
		} else {
			throw new IllegalArgumentException("Two implemented TYPE are DST_APP and COMPONENT");
		}
	}

	// Remove all listener register to receive this MessageDataListener from all Filter
	/**
	 * Remove this listener from all filter
	 * 
	 * @param listener
	 */
	public static void removeListener(MessageDataListener listener) {
		g_noFilter_listener.remove(listener);

		// copy, a map's values view does not support addAll
		Collection<List<MessageDataListener>> allElement = new ArrayList<List<MessageDataListener>>(g_componant_listeners.values());
		allElement.addAll(g_dstapp_listeners.values());

		// Removes the listener from every filter list. List.remove drops only the first
		// occurrence, so a listener added twice to one filter stays there once.
		for (List<MessageDataListener> list : allElement) {
			list.remove(listener);
		}
	}

	/**
	 * Sends each incoming message to the unfiltered listeners first, then to the DST_APP matches,
	 * then to the COMPONENT matches.
	 */
	static class ManagerMessageListener implements MessageListener {
		@Override
		public void onMessage(Message msg) {
			try {
				// Assumes every message on the topic is a BytesMessage. A JMSException from
				// parsing is printed and the message is dropped.
				MessageData data = MessageData.fromBytesMessage((BytesMessage) msg);
				String component = (String) data.properties.get("COMPONENT");
				String dst_app = (String) data.properties.get("DST_APP");
				// Works on a copy, so the registered lists are not iterated directly. A listener
				// that matches several filters is called once per match.
				ArrayList<MessageDataListener> allListener = new ArrayList<MessageDataListener>(g_noFilter_listener);

				if (dst_app != null) {
					List<MessageDataListener> dstListener = g_dstapp_listeners.get(dst_app.trim().toUpperCase());
					if (dstListener != null) {
						allListener.addAll(dstListener);
					}
				}

				if (component != null) {
					List<MessageDataListener> componantListener = g_componant_listeners.get(component.trim().toUpperCase());
					if (componantListener != null) {
						allListener.addAll(componantListener);
					}
				}

				for (MessageDataListener messageListener : allListener) {
					messageListener.onMessage(data);
				}

			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}
}
