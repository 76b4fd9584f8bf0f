/*
 * Keeps one outbound WebSocket connection to a server through Jetty's client, and this object also
 * listens for the connection's events. connectWebSocketClientEndpoint starts the shared client
 * once and then issues a connect. onWebSocketConnect stores the session, marks it connected and
 * sends an authentication request for deviceId. Incoming text is parsed as JSON and must hold five
 * keys; a registration request gets a response carrying the sending interval from MainRTU.
 */
package de.dorretix.net2dg.ws;

import de.dorretix.net2dg.modbus.MainRTU;
import de.dorretix.net2dg.util.MessageProtocol;

import java.io.IOException;
import java.net.URI;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.WebSocketContainer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

@ClientEndpoint
public class WebSocketClientEndpoint implements WebSocketListener {

    private static Logger log = LogManager.getLogger(WebSocketClientEndpoint.class.getName());
    /**
     * Set in onWebSocketConnect; onWebSocketText replies on it and onWebSocketClose closes it.
     */
    private Session rtuSession;
    /**
     * True from onWebSocketConnect until onWebSocketClose; onWebSocketError does not clear it.
     */
    private boolean connected = false;
    private String deviceId;
    /**
     * Created and started on the first connect call and reused after that, so a reconnect does not
     * start a second client.
     */
    private WebSocketClient client = null;

    /**
     * deviceId is stored before connecting so the authentication request uses it. Returning true
     * means only that the connect request was issued: Jetty connects asynchronously, and
     * isConnected stays false until onWebSocketConnect runs.
     */
    public boolean connectWebSocketClientEndpoint(URI endpointURI, String deviceId, WebSocketContainer container, SslContextFactory sec) {
        this.deviceId = deviceId;
        try {
            if (client == null) {
                client = new WebSocketClient(sec);
                client.start();
            }
            client.connect(this, endpointURI);
            return true;
        } catch (Exception e) {
            log.info(e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The two overloads cover the javax and the Jetty session types; a null session is skipped,
     * and a send IOException is only logged, so the caller never learns the message was lost.
     */
    public void sendMessage(javax.websocket.Session s, String msg) {
        if (s != null) {
            try {
                s.getBasicRemote().sendText(msg);
            } catch (IOException e) {
                log.info(e.getMessage());
            }
        }
    }

    public void sendMessage(Session s, String msg) {
        if (s != null) {
            try {
                s.getRemote().sendString(msg);
            } catch (IOException e) {
                log.info(e.getMessage());
            }
        }
    }

    /**
     * Checks only that the keys exist, so a key that is present with a null value still passes.
     */
    private boolean checkValidity(JSONObject jo) {
        if (jo.containsKey("category") && jo.containsKey("type") && jo.containsKey("rtuId") && jo.containsKey("timestamp") && jo.containsKey("payload")) {
            return true;
        }
        return false;
    }

    public Session getRtuSession() {
        return rtuSession;
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public void onWebSocketBinary(byte[] payload, int offset, int len) {
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        log.info("Closed web socket connection with HE server.");
        rtuSession.close();
        connected = false;
    }

    @Override
    public void onWebSocketConnect(Session session) {
        log.info(session);
        log.info("Established web socket connection with HE server.");
        rtuSession = session;
        connected = true;
        // Handle new connection, send auth request
        sendMessage(session, MessageProtocol.createAuthenticationRequestMessage(deviceId).toJSONString());
    }

    @Override
    public void onWebSocketError(Throwable t) {
        log.info("Error: " + t.getMessage());
    }

    @Override
    public void onWebSocketText(String message) {
        log.info("[RECEIVED] " + message);
        JSONParser parser = new JSONParser();
        try {
            JSONObject jsonMessage = (JSONObject) parser.parse(message);
            if (!checkValidity(jsonMessage)) {
                log.info("Invalid received message format!");
                // Invalid messages shut this side down by calling the close handler directly,
                // which closes rtuSession and clears connected; that handler ignores the code and
                // the reason passed here.
                onWebSocketClose(1, new CloseReason(CloseReason.CloseCodes.PROTOCOL_ERROR, "Invalid received message format!").toString());
                return;
            }
            if (jsonMessage.get("category").toString().equals("REGISTRATION")
                    && jsonMessage.get("type").toString().equals("REGISTRATION_REQUEST")) {
                log.info("REGISTRATION_REQUEST");
                // The reply goes out on rtuSession, the session stored at connect; an IOException
                // from the send is caught below.
                rtuSession.getRemote().sendString(MessageProtocol.createRegistrationResponseMessage(deviceId, MainRTU.getSendingInterval()).toJSONString());
            } else {
                log.info("Unrecognized message.");
            }
        } catch (IOException | IllegalArgumentException | ParseException e) {
            log.info(e.getMessage());
        }
    }
}
