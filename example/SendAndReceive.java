import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import fr.welrator.notifs.consumer.ConsumerManager;
import fr.welrator.notifs.producer.MessageSender;

/**
 * Example: listens with ConsumerManager for one component, sends one notification to it with
 * MessageSender, and prints what arrives. Arguments: component, id, then KEY=VALUE properties.
 */
public class SendAndReceive
{
	public static void main(String[] args) throws Exception
	{
		Properties properties = new Properties();
		for (int i = 2; i < args.length; i++)
		{
			String[] pair = args[i].split("=", 2);
			properties.setProperty(pair[0], pair[1]);
		}

		CountDownLatch received = new CountDownLatch(1);
		ConsumerManager.addListener("COMPONENT=" + args[0], msg -> {
			System.out.println(msg);
			received.countDown();
		});
		MessageSender.sendMessage(args[0], args[1], properties);

		if (!received.await(5, TimeUnit.SECONDS))
		{
			System.out.println("No notification received");
		}
		MessageSender.disconnect();
		ConsumerManager.disconnect();
	}
}
