/*
 * Unchecked exception that carries the broker's error text when connecting fails.
 */
package fr.welrator.notifs.consumer.exceptions;

public class ConnectionException extends RuntimeException
{
	ConnectionException()
	{
	}
	
	public ConnectionException(String msg)
	{
		super(msg);
	}
}
