/*
 * Decodes the body layout that the producer writes: a long timestamp in seconds, a producer name
 * ended by a zero byte, a long id, an int length and then that many payload bytes. Every message
 * property is read as a string. toString prints the send time, the time of the call, the decoded
 * fields and the payload as text.
 */
package fr.welrator.notifs.consumer;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

public class MessageData
{
	public long timestamp;
	public String prodName;
	public long id;
	public byte[] data;
	public Map properties = new HashMap();
	
	private MessageData()
	{
		/* empty */
	}
	
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		
		Calendar snd = new GregorianCalendar();
		// The timestamp is in seconds and is scaled to milliseconds, so 3600 becomes 3600000.
		snd.setTimeInMillis(timestamp * 1000);
		int sndH = snd.get(Calendar.HOUR_OF_DAY);
		int sndM = snd.get(Calendar.MINUTE);
		int sndS = snd.get(Calendar.SECOND);
		
		// A new calendar holds the current time, so rcv shows when toString runs, not when the
		// message was delivered.
		Calendar rcv = new GregorianCalendar();
		int rcvH = rcv.get(Calendar.HOUR_OF_DAY);
		int rcvM = rcv.get(Calendar.MINUTE);
		int rcvS = rcv.get(Calendar.SECOND);
		
		builder.append("[snd "+sndH+":"+sndM+":"+sndS+" | rcv "+rcvH+":"+rcvM+":"+rcvS+"]\n");
		builder.append("[msg #"+id+" from "+prodName+"]\n");
		
		Iterator it = properties.entrySet().iterator();
	    while (it.hasNext()) 
	    {
	        Map.Entry pair = (Map.Entry)it.next();
	        
	        builder.append((String)pair.getKey()+" = "+(String)pair.getValue()+"\n");
	    }
		
		builder.append("> "+new String(data));
		
		
		
		return builder.toString();
	}
	
	public static MessageData fromBytesMessage(BytesMessage bytesMsg) throws JMSException
	{
		MessageData ret = new MessageData();
		
		
		try
		{
			// A failure while reading properties is swallowed. The map keeps whatever was read
			// before it, and body decoding goes on.
			@SuppressWarnings("unchecked")
			Enumeration<String> props = bytesMsg.getPropertyNames();
			
			while (props.hasMoreElements())
			{
				String propName = props.nextElement();
				String propValue = bytesMsg.getStringProperty(propName);
				
				ret.properties.put(propName, propValue);
			}
		}
		catch (JMSException e)
		{
		}
		
		ret.timestamp = bytesMsg.readLong();
		
		ByteArrayOutputStream prodNameStream = new ByteArrayOutputStream();
		byte value;
		// The zero terminator is consumed here but not stored in the name.
		while ((value = bytesMsg.readByte()) != 0)
			prodNameStream.write(value);
		
		ret.prodName = prodNameStream.toString();
		
		ret.id = bytesMsg.readLong();
		
		int msgSize = bytesMsg.readInt();
		// A negative length, or one larger than the whole body, is rejected before the array is
		// allocated.
		if (msgSize < 0 || msgSize > bytesMsg.getBodyLength())
		{
			throw new JMSException("invalid message data size: " + msgSize);
		}
		ret.data = new byte[msgSize];
		
		bytesMsg.readBytes(ret.data, msgSize);
		
		return ret;
	}
}
