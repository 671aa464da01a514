package fr.welrator.notifs.producer;

import java.util.Properties;
import java.util.Set;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;

public class Producer {
	private static final String TOPIC = "SAMX.NOTIF";

	public static final String DEFAULT_HOST = "localhost";
	public static final int DEFAULT_PORT = 33633;

	/**
	 * The name is 13 bytes. When sending, index 12, the trailing space, is overwritten with the 0
	 * terminator that MessageData reads up to.
	 */
	public static final String producerName = "JavaProducer ";
	private static long g_messageId = 0;

	public boolean m_isConnected = false;

	private Session m_session;
	private MessageProducer m_producer;
	private Connection m_connection;

	/**
	 * Connect to the JMS server localhost:33633
	 * 
	 * @throws JMSException
	 */
	public void connect() throws JMSException {
		connect(DEFAULT_HOST, DEFAULT_PORT);
	}

	/**
	 * Connect to the JMS server
	 * 
	 * @param host
	 *            : host of server
	 * @param port
	 *            : connection port of server
	 * @throws JMSException
	 */
	public void connect(String host, int port) throws JMSException {
		ConnectionFactory factory = new ActiveMQConnectionFactory("tcp://" + host + ":" + port);

		m_connection = factory.createConnection();
		try {
			m_connection.start();
			// Non-transacted, so each send goes out without a commit.
			m_session = m_connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

			Topic topic = m_session.createTopic(TOPIC);
			m_producer = m_session.createProducer(topic);
		} catch (JMSException e) {
			m_connection.close();
			throw e;
		}
		m_isConnected = true;
	}

	/**
	 * Disconnect from server
	 * 
	 * @throws JMSException
	 */
	public void disconnect() throws JMSException {
		// Closing the connection also closes its session and producer.
		m_connection.close();
		m_isConnected = false;
	}

	public void sendMessage(String component, String id, Properties properties, long timeToLive) throws JMSException {
		String subcomponent = "";
		byte[] datas = new byte[0]; // I have to send a default size of data to
									// encode the size of bytes msg (int)
		this.sendMessageWithData(component, subcomponent, id, properties, datas, timeToLive);
	}

	public void sendMessage(String component, String subcomponent, String id, Properties properties, long timeToLive)
			throws JMSException {
		byte[] datas = new byte[0]; // I have to send a default size of data to
									// encode the size of bytes msg (int)
		this.sendMessageWithData(component, subcomponent, id, properties, datas, timeToLive);
	}

	public void sendMessageWithData(String component, String id, Properties properties, byte[] datas, long timeToLive)
			throws JMSException {
		String subcomponent = "";
		this.sendMessageWithData(component, subcomponent, id, properties, datas, timeToLive);
	}

	// We use default timeToLive value
	public void sendMessageWithData(String component, String id, Properties properties, byte[] datas)
			throws JMSException {
		String subcomponent = "";
		this.sendMessageWithData(component, subcomponent, id, properties, datas, m_producer.getTimeToLive());
	}

	public void sendMessage(String component, String id, Properties properties) throws JMSException {
		String subcomponent = "";
		byte[] datas = new byte[0]; // I have to send a default size of data to
									// encode the size of bytes msg (int)
		this.sendMessageWithData(component, subcomponent, id, properties, datas, m_producer.getTimeToLive());
	}

	public void sendMessage(String component, String subcomponent, String id, Properties properties)
			throws JMSException {
		byte[] datas = new byte[0]; // I have to send a default size of data to
									// encode the size of bytes msg (int)
		this.sendMessageWithData(component, subcomponent, id, properties, datas, m_producer.getTimeToLive());
	}
	public void sendMessageWithData(String component, String subcomponent, String id, Properties properties, byte[] datas) throws JMSException {
		
		this.sendMessageWithData(component, subcomponent, id, properties, datas, m_producer.getTimeToLive());
	}

	 
	/**
	 * @param component
	 * @param id
	 * @param properties
	 * @throws JMSException
	 */
	public void sendMessageWithData(String component, String subcomponent, String id, Properties properties,
			byte[] datas, long timeToLive) throws JMSException {
		// Every overload ends here. Subcomponent defaults to an empty string and timeToLive to the
		// producer's default.
		if (component == null)
			throw new IllegalArgumentException("component equal null");
		if (subcomponent == null)
			throw new IllegalArgumentException("subcomponent equal null");
		if (id == null)
			throw new IllegalArgumentException("id equal null");
		if (properties == null)
			throw new IllegalArgumentException("properties equal null");
		if (datas == null)
			throw new IllegalArgumentException("data equal null");

		// connect sets the flag only after the producer has been created.
		if (!m_isConnected) {
			throw new IllegalStateException("Connection with activemq server is'nt open");
		}

		// COMPONENT, SUB_COMPONENT and ID are set before the caller's properties, so a caller key
		// with the same name overwrites them.
		BytesMessage themessage = m_session.createBytesMessage();
		themessage.setStringProperty("COMPONENT", component);
		themessage.setStringProperty("SUB_COMPONENT", subcomponent);
		themessage.setStringProperty("ID", id);

		// Copies only string keys and values, including defaults. ConsumerManager routes on the
		// COMPONENT and DST_APP properties.
		Set<String> keys = properties.stringPropertyNames();
		for (String key : keys) {
			String value = properties.getProperty(key);
			themessage.setStringProperty(key, value);
		}
		// Seconds, not milliseconds. MessageData multiplies by 1000 for display.
		long currentTime = System.currentTimeMillis() / 1000;
		themessage.writeLong(currentTime);

		byte[] prodByte = producerName.getBytes();
		prodByte[producerName.length() - 1] = 0;
		themessage.writeBytes(prodByte);

		themessage.writeLong(g_messageId++);

		int msgSize = datas.length;
		// The length prefix must come before the bytes. The consumer rejects a negative length or
		// one beyond the body.
		themessage.writeInt(msgSize);

		themessage.writeBytes(datas);

		// Delivery mode and priority come from the new message's header defaults. timeToLive is in
		// milliseconds, and 0 means no expiry.
		m_producer.send(themessage, themessage.getJMSDeliveryMode(), themessage.getJMSPriority(), timeToLive);
	}

}
