/*
 * Stand-in for HE, the head-end server, which no machine here has: a plain WebSocket server on the
 * port given that prints every message it receives and sends each line typed on its standard input
 * to the connected RTU.
 * Start: java -cp "target/net2dg.jar:target/lib/*" standin.HeadEndServer 8080
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class HeadEndServer {

    // every message received, in order
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final Server server = new Server();
    private volatile Session rtu;

    /**
     * tls, when given, makes it a wss:// server.
     */
    public HeadEndServer(int port, SslContextFactory.Server tls) throws Exception {
        ServerConnector connector = tls == null ? new ServerConnector(server) : new ServerConnector(server, tls);
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(new WebSocketHandler() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                factory.setCreator((request, response) -> new WebSocketAdapter() {
                    @Override
                    public void onWebSocketConnect(Session session) {
                        super.onWebSocketConnect(session);
                        rtu = session;
                        System.out.println("RTU connected from " + session.getRemoteAddress());
                    }

                    @Override
                    public void onWebSocketText(String message) {
                        System.out.println(message);
                        received.add(message);
                    }

                    @Override
                    public void onWebSocketClose(int statusCode, String reason) {
                        System.out.println("RTU closed the connection: " + statusCode + " " + reason);
                    }
                });
            }
        });
        server.start();
    }

    public boolean isConnected() {
        return rtu != null && rtu.isOpen();
    }

    public void send(String message) throws IOException {
        rtu.getRemote().sendString(message);
    }

    public void stop() throws Exception {
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        HeadEndServer he = new HeadEndServer(Integer.parseInt(args[0]), null);
        System.out.println("HE stand-in listening on port " + args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (he.isConnected()) {
                he.send(line);
            } else {
                System.out.println("No RTU connected");
            }
        }
    }
}
