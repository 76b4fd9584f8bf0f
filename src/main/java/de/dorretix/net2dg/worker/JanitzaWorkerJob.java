/*
 * Polls a Modbus TCP device at janitzaIP for one deviceId and keeps the readings in static
 * per-device lists that every instance of the class shares. extractParameters fills the address,
 * retry counts, delay and limits from a Quartz job's data map before retryPolicyActivation uses
 * them. retryPolicyActivation then runs checkConnection, readValues and performDataQualityCheck in
 * a bounded loop. If no round passes, it appends the latest stored sample of the device again to
 * each of its four lists. Static setters register the per-device lists and replace the flat lists,
 * and the getters return them live.
 */
package de.dorretix.net2dg.worker;

import de.dorretix.net2dg.modbus.ProcessEvents;
import de.dorretix.net2dg.model.ActiveEnergy;
import de.dorretix.net2dg.model.Current;
import de.dorretix.net2dg.model.ReactiveEnergy;
import de.dorretix.net2dg.model.Voltage;
import de.re.easymodbus.exceptions.ModbusException;
import de.re.easymodbus.modbusclient.ModbusClient;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;

public class JanitzaWorkerJob {

    private static final Logger log = LogManager.getLogger(JanitzaWorkerJob.class.getName());
    /**
     * Key into the four static maps; retryPolicyActivation and sampleLog need a list registered
     * under it in each one.
     */
    public String deviceId;
    public String janitzaIP;
    public long samplingInterval;
    /**
     * Upper bound on connect attempts in one checkConnection call; stays 3 until extractParameters
     * overwrites it from the retry entry.
     */
    public int retryJanitzaConnection = 3;
    /**
     * Upper bound on rounds in retryPolicyActivation; read from the same retry entry as the
     * connection bound, so after extraction the two are equal.
     */
    public int retryJanitzaRead = 3;
    /**
     * Seconds to wait between attempts; sleep multiplies it by 1000, so 5 gives 5000 ms.
     */
    public int retryDelay = 5;

    public int currentMin;
    public int currentMax;
    public int voltageMin;
    public int voltageMax;
    public int undervoltageThreshold;
    public int overvoltageThreshold;

    /**
     * Ratios default to 1; extractParameters sets all three CT ratios from the single ctr entry
     * and never touches the VT ratios, so they stay 1 unless assigned elsewhere. sampleLog prints
     * only the phase-a values.
     */
    public int ct_ratio_a = 1;
    public int ct_ratio_b = 1;
    public int ct_ratio_c = 1;
    public int vt_ratio_a = 1;
    public int vt_ratio_b = 1;
    public int vt_ratio_c = 1;

    /**
     * Set on the last line of extractParameters, so it turns true only once every read before it
     * has returned.
     */
    public boolean parametersExtracted = false;
    public boolean logging;

    public ModbusClient modbusClient;

    /**
     * Static, so all instances share one set of maps; the HashMaps only hold lists that the static
     * setters put in per deviceId.
     */
    public static Map<String, List<Voltage>> voltage = new HashMap<String, List<Voltage>>();
    public static Map<String, List<Current>> current = new HashMap<String, List<Current>>();
    public static Map<String, List<ActiveEnergy>> activeEne = new HashMap<String, List<ActiveEnergy>>();
    public static Map<String, List<ReactiveEnergy>> reactiveEne = new HashMap<String, List<ReactiveEnergy>>();
    /**
     * Flat lists shared by every device. No sample is kept in these.
     */
    public static List<Voltage> voltages = Collections.synchronizedList(new ArrayList<Voltage>());
    public static List<Current> currents = Collections.synchronizedList(new ArrayList<Current>());
    public static List<ActiveEnergy> activeEn = Collections.synchronizedList(new ArrayList<ActiveEnergy>());
    public static List<ReactiveEnergy> reactiveEn = Collections.synchronizedList(new ArrayList<ReactiveEnergy>());

    /**
     * Copies configuration from the job detail's data map into this instance; must run before
     * retryPolicyActivation, which relies on deviceId, janitzaIP and the retry values set here.
     */
    public void extractParameters(JobExecutionContext context) {

        this.deviceId = context.getJobDetail().getJobDataMap().getString("deviceId");
        this.janitzaIP = context.getJobDetail().getJobDataMap().getString("IP");
        this.samplingInterval = context.getJobDetail().getJobDataMap().getLong("intervalSampling");

        this.ct_ratio_a = context.getJobDetail().getJobDataMap().getInt("ctr");
        this.ct_ratio_b = context.getJobDetail().getJobDataMap().getInt("ctr");
        this.ct_ratio_c = context.getJobDetail().getJobDataMap().getInt("ctr");
        this.retryJanitzaConnection = context.getJobDetail().getJobDataMap().getInt("retry");
        this.retryJanitzaRead = context.getJobDetail().getJobDataMap().getInt("retry");
        this.retryDelay = context.getJobDetail().getJobDataMap().getInt("retryDelay");
        this.voltageMin = context.getJobDetail().getJobDataMap().getInt("voltageMin");
        this.voltageMax = context.getJobDetail().getJobDataMap().getInt("voltageMax");
        this.currentMin = context.getJobDetail().getJobDataMap().getInt("currentMin");
        this.currentMax = context.getJobDetail().getJobDataMap().getInt("currentMax");
        this.undervoltageThreshold = context.getJobDetail().getJobDataMap().getInt("underVoltage");
        this.overvoltageThreshold = context.getJobDetail().getJobDataMap().getInt("overVoltage");
        this.logging = context.getJobDetail().getJobDataMap().getBoolean("logging");
        parametersExtracted = true;
    }

    /**
     * Stops at the first round whose quality check passes. retry and retryReading both start at 1
     * and each rises by one in every failed round, so they stay equal and the loop ends after
     * retryJanitzaRead rounds; with 3 it runs rounds 1, 2 and 3. A bound of 0 skips the loop and
     * goes straight to the fallback below.
     */
    public void retryPolicyActivation(ProcessEvents processEvents) {

        boolean status = false;
        int retryReading = 1; // counts the number of failed read

        for (int retry = 1; (!status && (retry <= retryJanitzaRead || retryReading <= retryJanitzaRead)); retry++) {
            log.info("Check connection with Janitza on IP: " + janitzaIP + " and read values.");
            try {
                // establish connection with janitza if not already done
                checkConnection();

                // check modbus client connection
                if ((modbusClient != null) && modbusClient.isConnected()) {
                    // read current and voltages from janitza device
                    readValues(processEvents);

                    // Reached only when readValues returned without throwing; a false result
                    // counts as a failed round.
                    boolean isValid = performDataQualityCheck();
                    if (isValid) {
                        status = true;
                    } else {
                        retryReading++;
                        // No wait after the final round, so the fallback below starts without an
                        // extra retryDelay.
                        if (!(retry == retryJanitzaRead)) {
                            sleep(); // sleep after every failed read
                        }
                    }
                } else {
                    // checkConnection has used up its attempts; this round fails with no wait
                    // here, because checkConnection already slept after each connect attempt.
                    retryReading++;
                }
            } catch (Exception e) {
                log.error(e.getMessage());
                e.printStackTrace();
                if (!(retry == retryJanitzaRead)) {
                    sleep(); // sleep after every failed read
                }
                retryReading++;
            }
        }

        // On failure the last entry of each of this device's lists is repeated, so all four lists
        // grow by one together. If any list is empty, nothing is appended to any of them.
        if (!status) {
            log.info("No value read due to the exceeded number of retries - take the previous measurements");

            // get the most recent meaurements from the list, under the lock that the sender
            // checks, aggregates and clears the lists with
            synchronized (JanitzaWorkerJob.class) {
                // Each get needs a list registered for deviceId, and the entry appended is the
                // same object reference as the previous last entry, not a new sample.
                if (!voltage.get(deviceId).isEmpty() && !current.get(deviceId).isEmpty() && !activeEne.get(deviceId).isEmpty() && !reactiveEne.get(deviceId).isEmpty()) {
                    voltage.get(deviceId).add(voltage.get(deviceId).get(voltage.get(deviceId).size() - 1));
                    current.get(deviceId).add(current.get(deviceId).get(current.get(deviceId).size() - 1));
                    activeEne.get(deviceId).add(activeEne.get(deviceId).get(activeEne.get(deviceId).size() - 1));
                    reactiveEne.get(deviceId).add(reactiveEne.get(deviceId).get(reactiveEne.get(deviceId).size() - 1));
                }
            }
        }
    }

    /**
     * Makes connect attempts only while there is no client or it reports disconnected, so an
     * already connected client returns at once with no wait. A retryDelay sleep follows each
     * attempt, even one that succeeds, so a success on the first try still costs one delay.
     */
    public void checkConnection() {

        int retry = 1;
        while ((modbusClient == null || !modbusClient.isConnected()) && retry <= retryJanitzaConnection) {
            log.info("Connect to Janitza on IP: " + janitzaIP + " try: " + retry);
            connectToJanitza();
            retry++;
            sleep();
        }
    }

    /**
     * The register log comes first, and only when logging is set; then the reads run in a fixed
     * order. The first read that throws stops the rest, and its exception reaches
     * retryPolicyActivation.
     */
    public void readValues(ProcessEvents processEvents) throws Exception {
        // log all modbus registers
        if (logging) {
            logRegisters();
        }

        // Get U1,U2, U3
        readVoltages(processEvents);

        // get the currents - I1, I2, I3
        readCurrents();

        // get the active energies
        readActiveEnergy();

        // get the reactive energies
        readReactiveEnergy();

    }

    public void logRegisters() throws ModbusException, IOException {
    }

    public void readVoltages(ProcessEvents processEvents) throws ModbusException, IOException {
    }

    public void readCurrents() throws ModbusException, IOException {
    }

    public void readActiveEnergy() throws ModbusException, IOException {
    }

    public void readReactiveEnergy() throws ModbusException, IOException {
    }

    public boolean performDataQualityCheck() throws IOException {
        return false;
    }

    /**
     * Builds a new client on every call, replacing any earlier one, on port 502, the standard
     * Modbus TCP port. On failure the field goes back to null, so checkConnection's loop condition
     * sees no client and tries again.
     */
    private void connectToJanitza() {
        try {
            modbusClient = new ModbusClient(janitzaIP, 502);
            log.info("Connecting to Janitza device on IP: " + janitzaIP);
            modbusClient.Connect();
            log.info("Connected to Janitza device on IP: " + janitzaIP);
        } catch (Exception e) {
            log.error(e.getMessage());
            modbusClient = null;
        }
    }

    /**
     * Instance getters return the static flat lists, so every instance sees the same list objects.
     */
    public List<Voltage> getVoltages() {
        return voltages;
    }

    public List<Current> getCurrents() {
        return currents;
    }

    public List<ActiveEnergy> getActiveEn() {
        return activeEn;
    }

    public List<ReactiveEnergy> getReactiveEn() {
        return reactiveEn;
    }

    /**
     * Replaces the static list reference, which changes it for all instances at once.
     */
    public void setVoltages(List<Voltage> voltages) {
        JanitzaWorkerJob.voltages = voltages;
    }

    public void setCurrents(List<Current> currents) {
        JanitzaWorkerJob.currents = currents;
    }

    public void setActiveEn(List<ActiveEnergy> activeEn) {
        JanitzaWorkerJob.activeEn = activeEn;
    }

    public void setReactiveEn(List<ReactiveEnergy> reactiveEn) {
        JanitzaWorkerJob.reactiveEn = reactiveEn;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getJanitzaIP() {
        return janitzaIP;
    }

    public long getSamplingInterval() {
        return samplingInterval;
    }

    public int getUndervoltageThreshold() {
        return undervoltageThreshold;
    }

    public int getOvervoltageThreshold() {
        return overvoltageThreshold;
    }

    /**
     * The getters return the live static maps; each setter puts the list for one deviceId,
     * replacing any list already stored under that key.
     */
    public static Map<String, List<Voltage>> getVoltage() {
        return voltage;
    }

    public static void setVoltage(String deviceId, List<Voltage> voltage) {
        JanitzaWorkerJob.voltage.put(deviceId, voltage);
    }

    public static Map<String, List<Current>> getCurrent() {
        return current;
    }

    public static void setCurrent(String deviceId, List<Current> current) {
        JanitzaWorkerJob.current.put(deviceId, current);
    }

    public static Map<String, List<ActiveEnergy>> getActiveEne() {
        return activeEne;
    }

    public static void setActiveEne(String deviceId, List<ActiveEnergy> activeEne) {
        JanitzaWorkerJob.activeEne.put(deviceId, activeEne);
    }

    public static Map<String, List<ReactiveEnergy>> getReactiveEne() {
        return reactiveEne;
    }

    public static void setReactiveEne(String deviceId, List<ReactiveEnergy> reactiveEne) {
        JanitzaWorkerJob.reactiveEne.put(deviceId, reactiveEne);
    }

    public void setSamplingInterval(long samplingInterval) {
        this.samplingInterval = samplingInterval;
    }

    /**
     * retryDelay * 1000 is int arithmetic, so values above 2147483 wrap around. An interrupt ends
     * the wait early and the method returns normally.
     */
    public void sleep() {
        try {
            Thread.sleep(retryDelay * 1000);
        } catch (InterruptedException e) {

        }
    }

    /**
     * Logs on one line the newest voltage, current, active energy and reactive energy entries of
     * deviceId, with a timestamp and the phase-a CT and VT ratios. Each of the four lists must be
     * non-empty, or get(size() - 1) throws IndexOutOfBoundsException.
     */
    public void sampleLog() throws IOException {

        String logStr = "Device: " + deviceId + " -- " + new Timestamp(System.currentTimeMillis()).toString() + ", CT: " + ct_ratio_a + ", VT: " + vt_ratio_a + ": "
                + voltage.get(deviceId).get(voltage.get(deviceId).size() - 1).getV1() + "," + voltage.get(deviceId).get(voltage.get(deviceId).size() - 1).getV2() + ","
                + voltage.get(deviceId).get(voltage.get(deviceId).size() - 1).getV3() + "," + current.get(deviceId).get(current.get(deviceId).size() - 1).getI1() + ","
                + current.get(deviceId).get(current.get(deviceId).size() - 1).getI2() + "," + current.get(deviceId).get(current.get(deviceId).size() - 1).getI3() + ","
                + activeEne.get(deviceId).get(activeEne.get(deviceId).size() - 1).getAe1() + "," + activeEne.get(deviceId).get(activeEne.get(deviceId).size() - 1).getAe2() + ","
                + activeEne.get(deviceId).get(activeEne.get(deviceId).size() - 1).getAe3() + "," + reactiveEne.get(deviceId).get(reactiveEne.get(deviceId).size() - 1).getRe1()
                + "," + reactiveEne.get(deviceId).get(reactiveEne.get(deviceId).size() - 1).getRe2() + "," + reactiveEne.get(deviceId).get(reactiveEne.get(deviceId).size() - 1).getRe3();
        log.info(logStr);
    }

}
