/*
 * Subscribes to one fixed topic on a TCP broker and passes each incoming message to a listener
 * supplied by the caller. connect creates the connection, then the session, then the consumer.
 * disconnect closes them in the reverse order. A flag turns a repeat connect or disconnect into a
 * no-op.
 */
package fr.welrator.notifs.consumer;

import fr.welrator.notifs.consumer.exceptions.ConnectionException;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;

public class ConsumerConnection
{
	/**
	 * The producer side uses the same topic name, and the two must match for messages to arrive.
	 */
	private static final String TOPIC = "SAMX.NOTIF"; 
	
	public static final String DEFAULT_HOST = "localhost";
	public static final int DEFAULT_PORT = 33633;
		
	private Connection m_conn;
    private Session m_sess;
    private MessageConsumer m_cons;
    
    private boolean m_connected = false;
	private String m_host = DEFAULT_HOST;
	private int m_port = DEFAULT_PORT;
    
	public final void connect(MessageListener listener)
	{
		connect(DEFAULT_HOST, DEFAULT_PORT, listener);
	}
	
	public void connect(String lhost, int lport, MessageListener listener) throws ConnectionException
	{
		// While connected, a repeat call keeps the existing consumer and ignores the new host,
		// port and listener.
		if (m_connected)
		{
			return;
		}

		m_host =  lhost;
		m_port = lport;

		try
		{
			ConnectionFactory factory = new ActiveMQConnectionFactory("tcp://"+lhost+":"+lport);
			m_conn = factory.createConnection();
			m_conn.start();
			// Non-transacted session. Each message is acknowledged once the listener returns.
			m_sess = m_conn.createSession(false, Session.AUTO_ACKNOWLEDGE);

			Topic topic = m_sess.createTopic(TOPIC);
			m_cons = m_sess.createConsumer(topic);
			
			m_cons.setMessageListener(listener);
			m_connected = true;
		}
		catch (JMSException e)
		{
			m_connected = false;
			// Closing the connection also releases any session created before the failure. The JMS
			// error text is then rethrown as an unchecked exception.
			if (m_conn != null)
			{
				try
				{
					m_conn.close();
				}
				catch (JMSException ignored)
				{
				}
			}
			throw new ConnectionException(e.getMessage());
		}
	}

	public void disconnect()
	{
		if (!m_connected)
		{
			return;
		}

		try
		{
			m_cons.close();
			m_sess.close();
			m_conn.close();
		}
		catch (JMSException e)
		{
			// Closing the connection also closes the session and consumer left open.
			try
			{
				m_conn.close();
			}
			catch (JMSException ignored)
			{
			}
			return;
		}
		finally
		{
			// This runs on every path, including the early return, so the flag reads false even
			// when a close failed.
			m_connected = false;
		}
	}

	public boolean isConnected() { return m_connected; }
	public String getHost() { return m_host; }
	public int getPort() { return m_port; }
}
