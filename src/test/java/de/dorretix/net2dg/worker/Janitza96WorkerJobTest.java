/*
 * Runs the umg96 sampler, senderJob_1, three times. The first sample is out of range with nothing
 * to repeat, the second is in range, and the third is out of range again. It checks the four
 * per-device lists the worker fills, the undervoltage alarms with their timestamps, and that no
 * Modbus connection stays open.
 */
package de.dorretix.net2dg.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorretix.net2dg.Gateway;
import de.dorretix.net2dg.model.Voltage;
import de.dorretix.net2dg.util.Dictionary;

import java.util.List;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

import standin.HeadEndServer;
import standin.JanitzaMeter;

class Janitza96WorkerJobTest {

    @Test
    void sampleIsKeptOnlyInRangeRepeatedWhenRetriesFailAndRaisesUndervoltageAlarms() throws Exception {
        JanitzaMeter meter = Gateway.meter("127.0.0.1", "umg96");
        // 0 in register 3960 reads as 0 V on phase 1.
        meter.set(3960, 0);
        HeadEndServer he = Gateway.startWithHe("rtu.retry=2", "rtu.logging=true");
        // This is the worker's own list for rtu-1, read again after each run.
        List<Voltage> voltages = JanitzaWorkerJob.getVoltage().get("rtu-1");

        // phase 1 reads 0 V, under rtu.voltageMin on every retry, and there is no sample to repeat
        Gateway.run("senderJob_1");
        assertTrue(voltages.isEmpty());
        // Phase 1 at 0 V and phase 3 at 200 V are both under 207 V and alarm in that order, while
        // phase 2 does not alarm.
        for (int phase : new int[] { 1, 3 }) {
            JSONObject alarm = Gateway.next(he, "EVENT_ALARM");
            assertEquals("egc_30", ((JSONObject) alarm.get("payload")).get("type"));
            assertEquals("Voltage in phase " + phase + " under threshold: 207", ((JSONObject) alarm.get("payload")).get("description"));
            // The timestamp is parsed with the same dfTime and must lie within the last minute.
            long age = System.currentTimeMillis() - Dictionary.dfTime.parse((String) alarm.get("timestamp_created")).getTime();
            assertTrue(age >= 0 && age < 60000, "alarm timestamp " + alarm.get("timestamp_created"));
        }

        meter.set(3960, 2301);
        Gateway.run("senderJob_1");
        assertEquals(1, voltages.size());
        Voltage v = voltages.get(0);
        // Phase 3's 200 V passes the range check yet still alarms, so the range limit and the
        // alarm threshold are separate values.
        assertEquals(List.of(230.1F, 229.8F, 200.0F), List.of(v.getV1(), v.getV2(), v.getV3()));
        assertEquals(10.5F, JanitzaWorkerJob.getCurrent().get("rtu-1").get(0).getI1());
        // 2410.0 W for the 60 s sampling interval
        assertEquals(2410 / 60.0 / 1000, JanitzaWorkerJob.getActiveEne().get("rtu-1").get(0).getAe1(), 1e-6);
        assertEquals(150 / 60.0 / 1000, JanitzaWorkerJob.getReactiveEne().get("rtu-1").get(0).getRe1(), 1e-6);

        // out of range again: the kept sample is repeated in all four lists
        meter.set(3960, 0);
        Gateway.run("senderJob_1");
        assertEquals(2, voltages.size());
        // The repeated entry is the same Voltage object, not a new one.
        assertSame(v, voltages.get(1));
        assertEquals(2, JanitzaWorkerJob.getCurrent().get("rtu-1").size());
        assertEquals(2, JanitzaWorkerJob.getActiveEne().get("rtu-1").size());
        assertEquals(2, JanitzaWorkerJob.getReactiveEne().get("rtu-1").size());

        // each sample closes its connection to the meter
        assertEquals(0, Gateway.meterConnections());
    }
}
