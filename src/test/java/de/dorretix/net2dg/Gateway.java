package de.dorretix.net2dg;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorretix.net2dg.modbus.MainRTU;

import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;

import standin.HeadEndServer;
import standin.JanitzaMeter;

/**
 * Runs MainRTU the way its user does, in the test's working directory (target/run), and fires its
 * Quartz jobs at once instead of waiting for their triggers.
 */
public final class Gateway {

    public static final int HE_PORT = 18080;
    public static final String HE = "he.endpoint=ws://localhost:" + HE_PORT + "/";

    /**
     * Writes ./conf.properties from the shipped one with the given key=value changes and starts
     * MainRTU on it. Its triggers are paused, so that only run() fires the jobs.
     */
    public static void start(String... changes) throws Exception {
        scheduler().shutdown(true);
        Properties conf = new Properties();
        try (FileReader in = new FileReader("../../conf.properties")) {
            conf.load(in);
        }
        conf.setProperty("rtu.retryDelayInSeconds", "0");
        for (String change : changes) {
            String[] keyValue = change.split("=", 2);
            conf.setProperty(keyValue[0], keyValue[1]);
        }
        try (FileWriter out = new FileWriter("conf.properties")) {
            conf.store(out, null);
        }
        MainRTU.main(new String[0]);
        scheduler().pauseTriggers(GroupMatcher.triggerGroupEquals("group1"));
    }

    /**
     * Starts a meter stand-in at the address, serving stubs/NAME.registers.
     */
    public static JanitzaMeter meter(String address, String registerFile) throws Exception {
        JanitzaMeter meter = new JanitzaMeter(address);
        meter.load("../../stubs/" + registerFile + ".registers");
        return meter;
    }

    /**
     * Starts an HE stand-in and MainRTU connected to it, as start() does, and waits for its
     * authentication.
     */
    public static HeadEndServer startWithHe(String... changes) throws Exception {
        HeadEndServer he = new HeadEndServer(HE_PORT, null);
        String[] all = Arrays.copyOf(changes, changes.length + 2);
        all[changes.length] = HE;
        all[changes.length + 1] = "he.enable=true";
        start(all);
        next(he, "AUTHENTICATION_REQUEST");
        return he;
    }

    public static Scheduler scheduler() throws SchedulerException {
        return StdSchedulerFactory.getDefaultScheduler();
    }

    /**
     * Fires the job, senderJob or the sampler senderJob_N, and waits until it has run.
     */
    public static void run(String job) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        JobKey key = new JobKey(job, "group1");
        scheduler().getListenerManager().addJobListener(new JobListenerSupport() {
            @Override
            public String getName() {
                return "run " + job;
            }

            @Override
            public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
                done.countDown();
            }
        }, KeyMatcher.keyEquals(key));
        scheduler().triggerJob(key);
        assertTrue(done.await(1, TimeUnit.MINUTES), job + " did not run");
    }

    /**
     * The connections to port 502 that are open on the client side, in this machine's TCP tables.
     */
    public static long meterConnections() throws Exception {
        long open = 0;
        for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
            for (String line : Files.readAllLines(Path.of(table))) {
                String[] fields = line.trim().split("\\s+");
                // remote port 502, state ESTABLISHED
                if (fields[2].endsWith(":01F6") && fields[3].equals("01")) {
                    open++;
                }
            }
        }
        return open;
    }

    /**
     * The next message of this type that HE receives; messages of other types are passed over.
     */
    public static JSONObject next(HeadEndServer he, String type) throws Exception {
        while (true) {
            String message = he.received.poll(30, TimeUnit.SECONDS);
            assertNotNull(message, "no " + type + " reached HE");
            JSONObject json = (JSONObject) new JSONParser().parse(message);
            if (type.equals(json.get("type"))) {
                return json;
            }
        }
    }

    /**
     * One value of a MEASUREMENT_DATA message: item 0 voltage, 1 current, 2 active, 3 reactive
     * energy.
     */
    public static double value(JSONObject measurement, int item, String phase, String key) {
        JSONObject quantity = (JSONObject) ((JSONArray) measurement.get("payload")).get(item);
        Object value = key == null ? quantity.get(phase) : ((JSONObject) quantity.get(phase)).get(key);
        return ((Number) value).doubleValue();
    }
}
