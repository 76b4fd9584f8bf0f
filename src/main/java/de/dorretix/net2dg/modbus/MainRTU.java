/*
 * Starts the gateway. main reads ./conf.properties into static settings and per-device Quartz job
 * data, and checks that the largest sampling interval fits inside the sending interval. It then
 * optionally opens the WebSocket link and schedules one repeating CalculateAndSend job plus one
 * repeating worker job per configured device. readConfFile must run first: the scheduling methods
 * read the static maps and fields it fills, and the job data it builds carries the MainRTU
 * instance created just before it. The static accessors and reconnect methods give jobs the shared
 * WebSocket client, and the buffer methods keep unsent messages in ./buffer.txt.
 */
package de.dorretix.net2dg.modbus;

import de.dorretix.net2dg.util.Dictionary;
import de.dorretix.net2dg.util.JanitzaVersions;
import de.dorretix.net2dg.worker.Janitza503WorkerJob;
import de.dorretix.net2dg.worker.Janitza96WorkerJob;
import de.dorretix.net2dg.worker.JanitzaWorkerJob;
import de.dorretix.net2dg.ws.NaiveSSLContext;
import de.dorretix.net2dg.ws.WebSocketClientEndpoint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.websocket.ContainerProvider;
import javax.websocket.WebSocketContainer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class MainRTU {

    private static final Logger log = LogManager.getLogger(MainRTU.class);
    private static final String confFile = "./conf.properties";
    private static MainRTU mainRtu;
    /**
     * Keyed by device id. The worker instance only decides which job class startJanitzaClientJobs
     * schedules, and the whole map is handed to the sender job as "devices".
     */
    private static Map<String, JanitzaWorkerJob> deviceWJ = new HashMap<>();
    /**
     * Per-device Quartz data, keyed by the same device ids as deviceWJ, which becomes the
     * JobDataMap of that device's worker job.
     */
    private static Map<String, JobDataMap> deviceJobDataMap = new HashMap<>();

    /**
     * In minutes: used as the trigger period of the sender job and as the minute grid in
     * calculateInitDelay.
     */
    private static int sendingInterval;
    private static String heURI;
    private static String heId;
    private static boolean heEnable;

    /**
     * In milliseconds; after readConfFile it holds the largest interval.N.sampling over all
     * devices.
     */
    private static long maxSamplingInterval;
    private static int bufferMaxSizeMB;
    private static boolean bufferEnabled;

    private static int retry;
    private static int retryDelay;
    private static int voltageMin;
    private static int voltageMax;
    private static int currentMin;
    private static int currentMax;
    private static boolean serverCertPresent;
    private static String certPath;
    private static boolean logging;

    private static float dataValiditySThreshold;
    private static float dataValidityRelativeSDeviation;

    private static final WebSocketContainer container = ContainerProvider.getWebSocketContainer();
    private static WebSocketClientEndpoint wsHEClient = null;


    public static void main(String[] args) throws IOException, URISyntaxException, SchedulerException, InterruptedException, NoSuchAlgorithmException {
        // With the default zone set to UTC, LocalDateTime.now() in calculateInitDelay and the
        // times written to the log are UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        wsHEClient = new WebSocketClientEndpoint();
        log.info(System.getProperty("user.dir"));
        mainRtu = new MainRTU();
        mainRtu.readConfFile(confFile);

        // Sampling is in milliseconds and sending in minutes, so both are compared in seconds. For
        // example, 120000 ms gives 120 s, which exceeds a 1-minute sending interval of 60 s; only
        // the error is logged and no job is scheduled.
        if ((maxSamplingInterval / 1000) > (sendingInterval * 60)) {
            log.error("Max sampling interval: " + maxSamplingInterval / 1000 + "[s] MUST NOT BE LOWER than sending interval: " + (sendingInterval * 60) + "[s]");
        } else {

            if (heEnable == true) {
                log.info("Connecting to HE: " + heURI);
                mainRtu.connectToWebSocketServer();
                log.info("Connected to HE!");
            }
            // Runs after the connection attempt, so reports and events find wsHEClient already
            // connected when heEnable is true.
            mainRtu.startSenderJob();
            mainRtu.startJanitzaClientJobs();
        }
    }


    /**
     * When a client certificate is configured, it connects with certificate validation using the
     * loaded store. Otherwise it falls through to the second block, because sslContext is still
     * null. The two blocks never both connect: a loaded context is non-null and skips the second,
     * and a failed load returns early.
     */
    private void connectToWebSocketServer() throws NoSuchAlgorithmException, URISyntaxException {

        SSLContext sslContext = null;

        if(MainRTU.serverCertPresent)
        {
            sslContext = mainRtu.loadServerCertificate();
            // Without the client key and trust store there is no connection, and no fallback to
            // trusting any server.
            if(sslContext==null)
                return;

            SslContextFactory sec = new SslContextFactory.Client(false);
            sec.setValidateCerts(true);
            sec.setSslContext(sslContext);

            wsHEClient.connectWebSocketClientEndpoint(new URI(heURI), heId, container, sec);

        }

        // Reached only when no certificate is configured. The naive context, trust-all factory and
        // null endpoint identification mean neither the server certificate nor its host name is
        // checked.
        if(sslContext==null)
        {
            sslContext = NaiveSSLContext.getInstance("TLS");

            SslContextFactory sec = new SslContextFactory.Client(true);
            sec.setSslContext(sslContext);
            sec.setValidateCerts(false);
            sec.setEndpointIdentificationAlgorithm(null);

            wsHEClient.connectWebSocketClientEndpoint(new URI(heURI), heId, container, sec);


        }
    }


    /**
     * Loads the PKCS12 file at certPath once and uses it both as key store (client key) and trust
     * store (accepted server certificates). Any failure is printed and yields null, which
     * connectToWebSocketServer treats as "do not connect".
     */
    private SSLContext loadServerCertificate()
    {
        /* SETUP : SSL client */
        String STORETYPE = "PKCS12";
        String STOREPASSWORD = "<keystore-password>";
        String KEYPASSWORD = "<key-password>";

        SSLContext sslContext = null;

        try {
            KeyStore ks = KeyStore.getInstance(STORETYPE);
            ks.load(new FileInputStream(certPath), STOREPASSWORD.toCharArray());

            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, KEYPASSWORD.toCharArray());

            // Initialised from the same KeyStore as the key managers, so the server must present a
            // certificate found in that one file.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
            tmf.init(ks);

            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

            return sslContext;

        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | KeyManagementException | NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        }

        return null;
    }
    /**
     * Aligns the first run to the next multiple of sendingInterval minutes plus a short offset.
     * For example, at 10:07:35 with a 15-minute interval and 60000 ms max sampling, seconds are
     * zeroed to 10:07:00 and 528 s are added, giving a first run at 10:15:48, then every 15
     * minutes.
     */
    private void startSenderJob() throws SchedulerException {

        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        Calendar c = Calendar.getInstance(timeZone);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.SECOND, calculateInitDelay(sendingInterval, maxSamplingInterval));
        log.info("Start sender job at: " + c.getTime() + " with period [m]: " + sendingInterval);

        JobDataMap data = new JobDataMap();
        // The sender job reaches the buffer methods through "main" and all per-device worker
        // instances through "devices".
        data.put("main", mainRtu);
        data.put("devices", deviceWJ);
        JobDetail job = JobBuilder.newJob(CalculateAndSend.class)
                .usingJobData(data)
                .withIdentity("senderJob", "group1")
                .build();

        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity("senderJob'Trigger", "group1")
                .startAt(c.getTime())
                .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                        .withIntervalInMinutes(sendingInterval)
                        .repeatForever())
                .build();

        Scheduler scheduler = new StdSchedulerFactory().getScheduler();
        scheduler.start();
        scheduler.scheduleJob(job, trigger);

    }

    /**
     * Schedules one repeating job per entry of deviceWJ, in the map's key order, each starting
     * about ten seconds from now. Its period in seconds comes from the device's "intervalSampling"
     * value in milliseconds.
     */
    private void startJanitzaClientJobs() throws SchedulerException {
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        Scheduler scheduler = new StdSchedulerFactory().getScheduler();
        scheduler.start();

        int i = 0;

        for (String deviceId : deviceWJ.keySet()) {
            Calendar c = Calendar.getInstance(timeZone);
            // Calendar is lenient here, so a second past 59 rolls into the next minute. For
            // example, second 55 becomes 65, i.e. 05 of the following minute.
            c.set(Calendar.SECOND, c.get(Calendar.SECOND) + 10);
            c.set(Calendar.MILLISECOND, 0);

            // Stays null unless the worker is one of the two Janitza job classes, and that null is
            // what reaches scheduleJob.
            JobDetail job = null;
            if (deviceWJ.get(deviceId) instanceof Janitza96WorkerJob) {
                job = JobBuilder.newJob(Janitza96WorkerJob.class)
                        .usingJobData(deviceJobDataMap.get(deviceId))
                        .withIdentity("senderJob_" + (i + 1), "group1")
                        .build();
                log.info("Start Janitza96 client job at: " + c.getTime() + " with period [s]: " + (int) deviceJobDataMap.get(deviceId).getLong("intervalSampling") / 1000 + " for device: " + deviceId);

            } else if (deviceWJ.get(deviceId) instanceof Janitza503WorkerJob) {
                job = JobBuilder.newJob(Janitza503WorkerJob.class)
                        .usingJobData(deviceJobDataMap.get(deviceId))
                        .withIdentity("senderJob_" + (i + 1), "group1")
                        .build();
                log.info("Start Janitza503 client job at: " + c.getTime() + " with period [s]: " + (int) deviceJobDataMap.get(deviceId).getLong("intervalSampling") / 1000 + " for device: " + deviceId);
            }

            Trigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity("triggerJo_" + (i + 1), "group1")
                    .startAt(c.getTime())
                    .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                            .withIntervalInSeconds((int) deviceJobDataMap.get(deviceId).getLong("intervalSampling") / 1000)
                            .repeatForever())
                    .build();

            scheduler.scheduleJob(job, trigger);
            scheduler.start();
            i++;
        }

    }

    /**
     * Returns seconds to wait: whole minutes to the next multiple of sendMin, plus 80 % of the max
     * sampling interval capped at 120 s. sendMin must be non-zero, because the loop takes the
     * remainder by it.
     */
    private static int calculateInitDelay(int sendMin, long maxSamplingInterval) {
        LocalDateTime now = LocalDateTime.now();

        int waitMin = 0;
        int min = now.getMinute();
        // Counts minutes forward from the current minute until one divides evenly. For example,
        // minute 7 with sendMin 15 stops at 15 after 8 steps, so waitMin is 8.
        while ((( min++)%sendMin) != 0) {
            waitMin++;
        }

        // At an exact boundary the loop counts nothing, so a full period is waited instead of
        // firing immediately. Minute 0 with sendMin 15 gives 15.
        if(waitMin == 0) waitMin = sendMin;

        // 0.8 × 60000 ms = 48000 ms, which is below the 120000 ms cap, so 48 s. Intervals of
        // 150000 ms or more all give 120 s.
        int delaySeconds = (int) ( Math.min((0.8 * maxSamplingInterval), 120000) / 1000.00);
        log.info( waitMin + " : " + delaySeconds);
        return (waitMin * 60) + delaySeconds;
    }

    /**
     * If reconnecting throws, the message is kept: the existing buffer is read, the message is
     * appended after the older entries, and the whole list is written back.
     */
    public static void wsClientReconnect(String message) throws IOException {
            log.info("Reconnecting with HE...");
            try {
                mainRtu.connectToWebSocketServer();
            } catch (Exception e) {
                log.error("COULD not establish connection via WebSocket. Message from " +
                        Dictionary.dfTime.format(Calendar.getInstance().getTime()) + " was saved to buffer");

                ArrayList<String> msgs = mainRtu.getBufferMessages();
                msgs.add(message);
                mainRtu.saveRestOfTheBuffer(msgs);
                log.info(e.getMessage());
            }
    }

    /**
     * Same reconnect attempt as the overload above, but a failure is only logged and nothing is
     * written to the buffer.
     */
    public static void wsClientReconnect() {

        log.info("Reconnecting with HE...");
        try {
            mainRtu.connectToWebSocketServer();
        } catch (Exception e) {
            log.error("COULD not establish connection via WebSocket. Message from " +
                    Dictionary.dfTime.format(Calendar.getInstance().getTime()) + " was saved to buffer");
            log.info(e.getMessage());
        }

    }

    /**
     * Parses all settings and per-device job data. A missing numeric key or an unknown version
     * name makes parsing throw, which stops main before any connection or scheduling.
     */
    private void readConfFile(String path) throws IOException {

        Properties p = new Properties();
        FileInputStream file = new FileInputStream(path);
        p.load(file);
        file.close();

        // One version applies to every device in the file, so all devices get the same worker job
        // class.
        JanitzaVersions jv = JanitzaVersions.valueOf(p.getProperty("rtu.janitza.version"));
        int i = 1;
        JanitzaWorkerJob wj = null;
        JobDataMap data = null;

        bufferEnabled = Boolean.parseBoolean(p.getProperty("rtu.buffer.enabled"));
        bufferMaxSizeMB = Integer.parseInt(p.getProperty("rtu.buffer.max.size.MB"));

        retry = Integer.parseInt(p.getProperty("rtu.retry"));
        retryDelay = Integer.parseInt(p.getProperty("rtu.retryDelayInSeconds"));
        logging = Boolean.parseBoolean(p.getProperty("rtu.logging"));
        voltageMin = Integer.parseInt(p.getProperty("rtu.voltageMin"));
        voltageMax = Integer.parseInt(p.getProperty("rtu.voltageMax"));
        currentMin = Integer.parseInt(p.getProperty("rtu.currentMin"));
        currentMax = Integer.parseInt(p.getProperty("rtu.currentMax"));

        // Device 1's interval seeds the maximum, so interval.1.sampling must exist even though the
        // loop below compares it again.
        maxSamplingInterval =  Long.parseLong(p.getProperty("interval.1.sampling"));


        // Devices must be numbered without gaps from 1: the loop stops at the first missing
        // device.N.id, so a device 4 after a missing 3 is ignored.
        while (p.getProperty("device." + i + ".id") != null) {
            switch (jv) {
                case Janitza_503:
                    // Find the highest sampling interval for all Janitza RTU's
                    if(maxSamplingInterval < Long.parseLong(p.getProperty("interval." + i + ".sampling")) )
                        maxSamplingInterval = Long.parseLong(p.getProperty("interval." + i + ".sampling"));

                    wj = new Janitza503WorkerJob();
                    wj.setSamplingInterval(Long.parseLong(p.getProperty("interval." + i + ".sampling")));
                    data = new JobDataMap();
                    data.put("main", mainRtu);
                    data.put("deviceId", p.getProperty("device." + i + ".id"));
                    data.put("IP", p.getProperty("device." + i + ".ip"));
                    data.put("intervalSampling", p.getProperty("interval." + i + ".sampling"));
                    data.put("underVoltage", p.getProperty("event." + i + ".undervoltage"));
                    data.put("overVoltage", p.getProperty("event." + i + ".overvoltage"));
                    // Integer division of the transformer ratio: primary 1000 and secondary 5 give
                    // 200. A secondary of 0 throws ArithmeticException.
                    data.put("ctr", Integer.parseInt(p.getProperty("device." + i + ".trc.primary")) / Integer.parseInt(p.getProperty("device." + i + ".trc.secondary")));
                    data.put("retry", retry);
                    data.put("retryDelay", retryDelay);
                    data.put("voltageMin", voltageMin);
                    data.put("voltageMax", voltageMax);
                    data.put("currentMin", currentMin);
                    data.put("currentMax", currentMax);
                    data.put("logging", logging);
                    break;
                case Janitza_96:
                    // Find the highest sampling interval for all Janitza RTU's
                    if(maxSamplingInterval < Long.parseLong(p.getProperty("interval." + i + ".sampling")) )
                        maxSamplingInterval = Long.parseLong(p.getProperty("interval." + i + ".sampling"));

                    wj = new Janitza96WorkerJob();
                    wj.setSamplingInterval(Long.parseLong(p.getProperty("interval." + i + ".sampling")));
                    data = new JobDataMap();
                    data.put("main", mainRtu);
                    data.put("deviceId", p.getProperty("device." + i + ".id"));
                    data.put("IP", p.getProperty("device." + i + ".ip"));
                    data.put("intervalSampling", p.getProperty("interval." + i + ".sampling"));
                    data.put("underVoltage", p.getProperty("event." + i + ".undervoltage"));
                    data.put("overVoltage", p.getProperty("event." + i + ".overvoltage"));
                    data.put("ctr", Integer.parseInt(p.getProperty("device." + i + ".trc.primary")) / Integer.parseInt(p.getProperty("device." + i + ".trc.secondary")));
                    data.put("retry", retry);
                    data.put("retryDelay", retryDelay);
                    data.put("voltageMin", voltageMin);
                    data.put("voltageMax", voltageMax);
                    data.put("currentMin", currentMin);
                    data.put("currentMax", currentMax);
                    data.put("logging", logging);
                    break;
                default:
                    break;
            }

            // A repeated device id overwrites the earlier entry, so only the last device with that
            // id gets a job.
            deviceWJ.put(p.getProperty("device." + (i) + ".id"), wj);
            deviceJobDataMap.put(p.getProperty("device." + (i) + ".id"), data);

            // Creates the per-device value lists in the shared static maps only when absent, so
            // lists already held for an id are kept.
            if(!JanitzaWorkerJob.voltage.containsKey(p.getProperty("device." + (i) + ".id")))
                JanitzaWorkerJob.voltage.put(p.getProperty("device." + (i) + ".id"), new ArrayList<>());
            if(!JanitzaWorkerJob.current.containsKey(p.getProperty("device." + (i) + ".id")))
                JanitzaWorkerJob.current.put(p.getProperty("device." + (i) + ".id"), new ArrayList<>());
            if(!JanitzaWorkerJob.activeEne.containsKey(p.getProperty("device." + (i) + ".id")))
                JanitzaWorkerJob.activeEne.put(p.getProperty("device." + (i) + ".id"), new ArrayList<>());
            if(!JanitzaWorkerJob.reactiveEne.containsKey(p.getProperty("device." + (i) + ".id")))
                JanitzaWorkerJob.reactiveEne.put(p.getProperty("device." + (i) + ".id"), new ArrayList<>());

            i++;

        }

        // The he.* and certificate settings are read after the device loop; nothing in the loop
        // depends on them.
        sendingInterval = Integer.parseInt(p.getProperty("he.interval.sending"));
        heURI = p.getProperty("he.endpoint");

        heId = p.getProperty("he.id");
        heEnable = Boolean.parseBoolean(p.getProperty("he.enable"));

        serverCertPresent = Boolean.parseBoolean(p.getProperty("rtu.cert.serverCertPresent"));
        certPath = p.getProperty("rtu.cert.path");

        dataValiditySThreshold = Float.parseFloat(p.getProperty("rtu.dataValiditySThreshold"));
        dataValidityRelativeSDeviation = Float.parseFloat(p.getProperty("rtu.dataValidityRelativeSDeviation"));

    }

    public static WebSocketClientEndpoint getWsHEClient() {
        return wsHEClient;
    }

    public static int getSendingInterval() {
        return sendingInterval;
    }

    public static boolean isHeEnable() {
        return heEnable;
    }

    public static float getDataValiditySThreshold() {
        return dataValiditySThreshold;
    }

    public static float getDataValidityRelativeSDeviation() {
        return dataValidityRelativeSDeviation;
    }

    /**
     * Returns an empty list when buffering is disabled or ./buffer.txt does not exist. Otherwise
     * it returns the stored lines in file order, trimmed.
     */
    public ArrayList<String> getBufferMessages() throws IOException {


        ArrayList<String> buffer = new ArrayList<String>();

        if(!bufferEnabled)
            return buffer;


        File file = new File("./buffer.txt");
        if (!file.exists()) {
            return buffer;
        } else {

            long fileSizeInMB = file.length() / 1024 / 1024;
            // Sizes are whole megabytes, rounded down, so with a 10 MB maximum the warning appears
            // once the file reaches 10 MB (10 > 9). Reading continues either way.
            if (fileSizeInMB > bufferMaxSizeMB - 1) {
                log.info("Warning, buffer file size is: " + fileSizeInMB + " mb. While max buffer size is: " + bufferMaxSizeMB + " mb");
            }

            BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
            String line;


            // reading stops at the first line shorter than 5 characters
            while ((line = bufferedReader.readLine()) != null && line.length() >= 5) {
                buffer.add(line.replace("\n", "").trim());
            }
            bufferedReader.close();

        }


        return buffer;
    }

    /**
     * Replaces the whole buffer file with the given list, one message per line. Callers that want
     * to keep older entries must pass them in, as wsClientReconnect does.
     */
    public void saveRestOfTheBuffer(ArrayList<String> unsentMessages) throws IOException {

        if(!bufferEnabled)
            return;

        File file = new File("./buffer.txt");
        if (!file.exists()) {
            if (file.createNewFile()) {
                log.info("New buffer file created successfully! Added : " + unsentMessages.size() + " to buffer file.");
            }
        } else {
            // The old file is discarded, so any entry not in unsentMessages is lost.
            file.delete();
            file.createNewFile();
            log.info("Deleted old buffer file, created new and wrote :" + unsentMessages.size() + " unsent messages to buffer file.");
        }

        FileWriter fileWriter = new FileWriter(file);
        for (String msg : unsentMessages) {
            fileWriter.write(msg + "\n");
        }

        long fileSizeInMB = file.length() / 1024 / 1024;
        if (fileSizeInMB > bufferMaxSizeMB - 1) {
            log.info("Warning, buffer file size is: " + fileSizeInMB + " mb. While max buffer size is: " + bufferMaxSizeMB + " mb");
        }

        fileWriter.flush();
        fileWriter.close();

    }

}
