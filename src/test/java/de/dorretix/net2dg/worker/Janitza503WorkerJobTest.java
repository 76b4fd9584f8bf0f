package de.dorretix.net2dg.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorretix.net2dg.Gateway;
import de.dorretix.net2dg.model.Current;
import de.dorretix.net2dg.model.Voltage;

import java.util.List;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

import standin.HeadEndServer;

class Janitza503WorkerJobTest {

    @Test
    void sampleIsReadFromThe503RegistersAndRaisesAnOvervoltageAlarm() throws Exception {
        // 2600 in register 8160 reads as 260.0 V on phase 1, above the 253 V threshold.
        Gateway.meter("127.0.0.2", "umg503").set(8160, 2600);
        HeadEndServer he = Gateway.startWithHe("rtu.janitza.version=Janitza_503", "device.1.ip=127.0.0.2",
                "device.1.trc.primary=100", "device.1.trc.secondary=50");

        Gateway.run("senderJob_1");
        Voltage v = JanitzaWorkerJob.getVoltage().get("rtu-1").get(0);
        assertEquals(List.of(260.0F, 230.5F, 229.9F), List.of(v.getV1(), v.getV2(), v.getV3()));
        // current transformer 100/50
        Current c = JanitzaWorkerJob.getCurrent().get("rtu-1").get(0);
        // The 100/50 ratio doubles each current the meter reports.
        assertEquals(List.of(10.0F, 10.4F, 9.6F), List.of(c.getI1(), c.getI2(), c.getI3()));
        // The same factor of 2 applies to power: 1200 W on phase 2 over a 60 s period gives 2 ×
        // 0.02 = 0.04 kWh.
        assertEquals(2 * 1200 / 60.0 / 1000, JanitzaWorkerJob.getActiveEne().get("rtu-1").get(0).getAe2(), 1e-6);
        assertEquals(2 * 40 / 60.0 / 1000, JanitzaWorkerJob.getReactiveEne().get("rtu-1").get(0).getRe3(), 1e-6);

        JSONObject alarm = Gateway.next(he, "EVENT_ALARM");
        // egc_29 marks overvoltage, while undervoltage alarms use egc_30.
        assertEquals("egc_29", ((JSONObject) alarm.get("payload")).get("type"));
        assertEquals("Voltage in phase 1 over threshold: 253", ((JSONObject) alarm.get("payload")).get("description"));
    }
}
