/*
 * Stand-in for the notification bridge server, which is not part of this project: an embedded,
 * non-persistent broker from the real activemq-broker package, with one OpenWire TCP connector
 * on localhost, port 33633 unless another is given as the first argument. It runs until stopped.
 */
package bridge;

import org.apache.activemq.broker.BrokerService;

public class BridgeServer {

    public static BrokerService start(int port) throws Exception {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("bridge-server-stand-in");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://localhost:" + port);
        broker.start();
        broker.waitUntilStarted();
        return broker;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 33633;
        BrokerService broker = start(port);
        System.out.println("Bridge server stand-in running on localhost:" + port);
        broker.waitUntilStopped();
    }
}
