/*
 * Callback that receives each decoded message whose filter matches.
 */
package fr.welrator.notifs.consumer;

public interface MessageDataListener
{
	void onMessage(MessageData msg);
}
