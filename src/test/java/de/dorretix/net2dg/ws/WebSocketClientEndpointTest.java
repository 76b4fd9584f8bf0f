package de.dorretix.net2dg.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorretix.net2dg.Gateway;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

import standin.HeadEndServer;

class WebSocketClientEndpointTest {

    @Test
    void sessionAuthenticatesAnswersRegistrationClosesOnAMessageWithoutPayloadAndReconnects() throws Exception {
        HeadEndServer he = new HeadEndServer(Gateway.HE_PORT, null);
        Gateway.start(Gateway.HE, "he.enable=true", "he.id=rtu-7");
        assertEquals("rtu-7", Gateway.next(he, "AUTHENTICATION_REQUEST").get("rtuId"));

        he.send("{\"category\":\"REGISTRATION\",\"type\":\"REGISTRATION_REQUEST\",\"rtuId\":\"rtu-7\","
                + "\"timestamp\":\"2026-12-17T10:00:00+0000\",\"payload\":{}}");
        JSONObject response = Gateway.next(he, "REGISTRATION_RESPONSE");
        // json-simple parses whole numbers as Long, hence 15L.
        assertEquals(15L, ((JSONObject) response.get("payload")).get("measurementInterval"));

        he.send("{\"category\":\"REGISTRATION\",\"type\":\"REGISTRATION_REQUEST\",\"rtuId\":\"rtu-7\","
                + "\"timestamp\":\"2026-12-17T10:00:00+0000\"}");
        // Waits up to 50 × 100 ms = 5 s for the RTU to close.
        for (int i = 0; i < 50 && he.isConnected(); i++) {
            Thread.sleep(100);
        }
        assertTrue(!he.isConnected(), "RTU kept the session open");

        // the next report reconnects first
        Gateway.run("senderJob");
        // The new session authenticates before the report reaches HE.
        Gateway.next(he, "AUTHENTICATION_REQUEST");
        Gateway.next(he, "MEASUREMENT_DATA");
    }
}
