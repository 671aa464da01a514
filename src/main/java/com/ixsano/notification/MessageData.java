package com.ixsano.notification;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageFormatException;

/**
 * MessageData structure used to parse ActiveMQ messages.
 * Check {@link #fromBytesMessage} method for details
 * on how ActiveMQ messages are processed.
 */
public class MessageData {

    long timestamp;
    String prodName;
    long id;
    byte[] data;
    Map<String, String> properties;

    /**
     * Use the static {@link #fromBytesMessage} method to create this class
     * from ActiveMQ message.
     */
    private MessageData() {
        properties = new HashMap<String, String>();
    }

    /**
     * Readable format, with sending time, receiving time, message id, ans producer name.
     * @return String description of the message
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();

        Calendar snd = new GregorianCalendar();
        // Seconds to milliseconds, for example 90 becomes 90000. Fields use the local time zone
        // and are not zero-padded, so 9:05:03 prints as 9:5:3.
        snd.setTimeInMillis(timestamp*1000);
        int sndH = snd.get(Calendar.HOUR_OF_DAY);
        int sndM = snd.get(Calendar.MINUTE);
        int sndS = snd.get(Calendar.SECOND);

        // The receive time is the moment toString runs, not the moment the message arrived.
        Calendar rcv = new GregorianCalendar();
        int rcvH = rcv.get(Calendar.HOUR_OF_DAY);
        int rcvM = rcv.get(Calendar.MINUTE);
        int rcvS = rcv.get(Calendar.SECOND);

        builder.append("[snd "+sndH+":"+sndM+":"+sndS+" | rcv "+rcvH+":"+rcvM+":"+rcvS+"]\n");
        builder.append("[msg #"+id+" from "+prodName+"]\n");
        for(Map.Entry<String, String> pair : properties.entrySet()) {
            builder.append(pair.getKey()).append(" = ").append(pair.getValue()).append("\n");
        }
        // data is always set, because fromBytesMessage is the only way to build an instance.
        builder.append("> data.length ").append(data.length);

        return builder.toString();
    }

    /**
     * Main method parsing ActiveMQ messages basing on the knowledge of how bridge server sends them.
     * Message properties are read as string properties.
     * The BytesMessage body is read as:
     * #1 64 bit integer (long) - timestamp in seconds
     * #2 character string - producer name (platform default charset)
     * #3 byte with 0 value indicating end of producer name string
     * #4 64 bit integer (long) - message id
     * #5 32 bit integer (int) - data length
     * #6 data
     * @param bytesMsg ActiveMQ message to parse
     * @return Object representation of the message.
     * @throws JMSException Thrown in case there was an error while parsing
     */
    public static MessageData fromBytesMessage(BytesMessage bytesMsg) throws JMSException {
        MessageData ret = new MessageData();
        // Any JMSException ends property collection. Properties read so far are kept, and the body
        // is still parsed.
        try {
            //property names enumerator
            Enumeration<String> props = bytesMsg.getPropertyNames();

            //iterate through properties
            while (props.hasMoreElements()) {
                String propName = props.nextElement();
                String propValue = bytesMsg.getStringProperty(propName);
                ret.properties.put(propName, propValue);
            }
        } catch (JMSException e) {
        }

        //read timestamp
        ret.timestamp = bytesMsg.readLong();

        //read producer name
        ByteArrayOutputStream prodNameStream = new ByteArrayOutputStream();
        byte b;
        // Reads up to the first zero byte. If the body has none, readByte throws a JMSException
        // once the bytes run out.
        while ((b = bytesMsg.readByte()) != 0) {
            prodNameStream.write(b);
        }
        // Decoded with the platform default charset.
        ret.prodName = prodNameStream.toString();

        //read message id
        ret.id = bytesMsg.readLong();

        //read data length
        int msgSize = bytesMsg.readInt();
        // Rejects negative sizes and sizes above the whole body length, which bounds the array
        // allocated below. For example, a 100-byte body allows at most 100.
        if (msgSize < 0 || msgSize > bytesMsg.getBodyLength()) {
            throw new MessageFormatException("Invalid data length: " + msgSize);
        }

        //read data
        ret.data = new byte[msgSize];
        bytesMsg.readBytes(ret.data, msgSize);

        return ret;
    }

    /**
     * Returns all custom properties of the message
     * @return Custom properties of the message
     */
    public Map<String, String> getProperties() {
        // Returns the internal map itself, not a copy.
        return properties;
    }

}
