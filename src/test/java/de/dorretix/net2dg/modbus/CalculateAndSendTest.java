package de.dorretix.net2dg.modbus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorretix.net2dg.Gateway;
import de.dorretix.net2dg.worker.JanitzaWorkerJob;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.HeadEndServer;
import standin.JanitzaMeter;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CalculateAndSendTest {

    private static final Path BUFFER = Path.of("buffer.txt");
    private static JanitzaMeter meter;
    private static HeadEndServer he;

    @BeforeAll
    static void startGateway() throws Exception {
        // buffer.txt stays in the working directory between runs, so unsent messages from earlier
        // runs would add to the sends counted here.
        Files.deleteIfExists(BUFFER);
        meter = Gateway.meter("127.0.0.1", "umg96");
        // A threshold of 0 keeps the 200 V that umg96 reads on phase 3 from raising alarms during
        // these tests.
        he = Gateway.startWithHe("rtu.buffer.enabled=true", "event.1.undervoltage=0");
    }

    @Test
    @Order(1)
    void reportAggregatesTheKeptSamplesAndDropsOneWhoseApparentPowersDisagree() throws Exception {
        Gateway.run("senderJob_1");
        // 2401 in register 3960 reads as 240.1 V on phase 1.
        meter.set(3960, 2401);
        // no active power on phase 1: S_PQ 0.15 kVA against S_UI 2.52 kVA
        meter.set(3920, 0);
        Gateway.run("senderJob_1");
        meter.set(3960, 2291);
        meter.set(3920, 24100);
        Gateway.run("senderJob_1");

        Gateway.run("senderJob");
        JSONObject report = Gateway.next(he, "MEASUREMENT_DATA");
        assertEquals("rtu-1", report.get("rtuId"));
        // Only the first and third samples count: (230.1 + 229.1) / 2 = 229.6. The dropped
        // sample's 240.1 V shows in neither the max nor the min.
        assertEquals(229.6, Gateway.value(report, 0, "l1", "v1avg"), 1e-3);
        assertEquals(230.1, Gateway.value(report, 0, "l1", "v1max"), 1e-3);
        assertEquals(229.1, Gateway.value(report, 0, "l1", "v1min"), 1e-3);
        assertEquals(10.5, Gateway.value(report, 1, "l1", "i1avg"), 1e-3);
        // the dropped sample's energy is replaced by the last valid one: three periods of 60 s
        assertEquals(3 * 2410 / 60.0 / 1000, Gateway.value(report, 2, "l1", null), 1e-6);
        // Reactive energy is 150 var over each of the three 60 s periods, with the dropped sample
        // filled in as for active energy.
        assertEquals(3 * 150 / 60.0 / 1000, Gateway.value(report, 3, "l1", null), 1e-6);
    }

    @Test
    @Order(2)
    void bufferIsSentOnceAfterTheReportNewestFirstAndWhatCantBeSentIsSaved() throws Exception {
        // The two lines stand for messages left unsent by earlier reports.
        Files.write(BUFFER, List.of("buffered message one", "buffered message two"));
        Gateway.run("senderJob");
        Gateway.next(he, "MEASUREMENT_DATA");
        // The last line of the file goes out first, right after the report.
        assertEquals("buffered message two", he.received.poll(10, TimeUnit.SECONDS));
        assertEquals("buffered message one", he.received.poll(10, TimeUnit.SECONDS));

        Gateway.run("senderJob");
        Gateway.next(he, "MEASUREMENT_DATA");
        assertNull(he.received.poll(2, TimeUnit.SECONDS));
        // The file still exists after the sent lines are removed, but it is empty, so a second
        // report resends nothing.
        assertEquals(List.of(), Files.readAllLines(BUFFER));

        // With HE stopped, the report cannot be sent and is saved as one JSON line.
        he.stop();
        Gateway.run("senderJob");
        List<String> saved = Files.readAllLines(BUFFER);
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).contains("\"type\":\"MEASUREMENT_DATA\""));
    }

    @Test
    @Order(3)
    void aSampleKeptWhileTheReportIsBuiltIsNotLost() throws Exception {
        // the 503 worker reads without locking the lists that the report clears
        meter.load("../../stubs/umg503.registers");
        // Restarting shuts down the previous scheduler and connects a new session, so the earlier
        // he object is replaced.
        he = Gateway.startWithHe("rtu.janitza.version=Janitza_503");
        Gateway.run("senderJob_1");

        // holding the voltage list stops the report once it has checked the samples, and before it
        // clears the lists; the next sample is kept meanwhile
        ExecutorService jobs = Executors.newFixedThreadPool(2);
        Future<?> report;
        Future<?> sample;
        // Locking the worker's voltage list for rtu-1 makes the report job block when it reaches
        // that list.
        synchronized (JanitzaWorkerJob.getVoltage().get("rtu-1")) {
            report = jobs.submit(() -> {
                Gateway.run("senderJob");
                return null;
            });
            // Gives the report time to reach the lock before the second sample starts.
            Thread.sleep(1000);
            sample = jobs.submit(() -> {
                Gateway.run("senderJob_1");
                return null;
            });
            Thread.sleep(1000);
        }
        // get rethrows any assertion failure from Gateway.run inside the pool thread.
        report.get();
        sample.get();

        // one sample is in the report, the other waits for the next
        double energy = Gateway.value(Gateway.next(he, "MEASUREMENT_DATA"), 2, "l1", null);
        // 1150 W on phase 1 over one 60 s period gives about 0.0192 kWh, so exactly one sample is
        // in the report.
        assertEquals(1150 / 60.0 / 1000, energy, 1e-6);
        // The sample taken during the report survives the clearing and waits for the next report.
        assertEquals(1, JanitzaWorkerJob.getActiveEne().get("rtu-1").size());
    }
}
