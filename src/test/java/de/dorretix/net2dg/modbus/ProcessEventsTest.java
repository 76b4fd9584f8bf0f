package de.dorretix.net2dg.modbus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorretix.net2dg.Gateway;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

import standin.HeadEndServer;

class ProcessEventsTest {

    @Test
    void anAlarmThatCantBeSentIsSentAgainOnTheNextRetry() throws Exception {
        Gateway.meter("127.0.0.1", "umg96");
        // every read of the 10.5 A current fails the range check and is retried a second later
        HeadEndServer he = Gateway.startWithHe("rtu.currentMax=5", "rtu.retry=2", "rtu.retryDelayInSeconds=1");
        // a message without the keys makes the RTU close the session, so the first alarm can't be sent
        he.send("{}");
        for (int i = 0; i < 50 && he.isConnected(); i++) {
            Thread.sleep(100);
        }

        Gateway.run("senderJob_1");
        JSONObject alarm = Gateway.next(he, "EVENT_ALARM");
        assertEquals("Voltage in phase 3 under threshold: 207", ((JSONObject) alarm.get("payload")).get("description"));
    }
}
