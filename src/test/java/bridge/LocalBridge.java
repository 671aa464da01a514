package bridge;

import java.io.IOException;
import java.net.ServerSocket;

import org.apache.activemq.broker.BrokerService;

/**
 * Runs the stand-in from stubs/ once for all tests, on the port the clients use by default.
 */
public final class LocalBridge {

    public static final int PORT = 33633;
    private static BrokerService broker;

    public static synchronized void start() throws Exception {
        if (broker == null) {
            broker = BridgeServer.start(PORT);
        }
    }

    public static synchronized void stop() throws Exception {
        broker.stop();
        broker.waitUntilStopped();
        broker = null;
    }

    public static int unusedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
