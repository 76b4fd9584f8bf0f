/*
 * Runs as a scheduled Quartz job that, for each metering device, checks the samples the worker
 * jobs have collected since the last run. It reduces them to per-phase voltage and current
 * statistics and energy sums, and sends one JSON measurement message per device over the head-end
 * websocket. execute first rounds the trigger time up to the sending-interval boundary to form the
 * interval end. It then runs doDataQualityCheck, which drops inconsistent samples and writes the
 * filtered lists back, and calls the four calculate methods, each of which clears its device list
 * after reading it. Messages that cannot be sent are appended to the RTU's buffer, which is
 * drained after a later successful send.
 */
package de.dorretix.net2dg.modbus;

import de.dorretix.net2dg.model.ActiveEnergy;
import de.dorretix.net2dg.model.Current;
import de.dorretix.net2dg.model.ReactiveEnergy;
import de.dorretix.net2dg.model.Voltage;
import de.dorretix.net2dg.util.Dictionary;
import de.dorretix.net2dg.worker.JanitzaWorkerJob;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Its fields are set from the Quartz job data map at the start of each execute call. Only
 * startInterval is read before being set there; it carries the end of one run's interval over as
 * the start of the next run on the same instance.
 */
public class CalculateAndSend implements Job {
    private final static Logger log = LogManager.getLogger(CalculateAndSend.class.getName());
    /**
     * Formatted start timestamp of the interval being reported; it is null until the first run
     * sets it.
     */
    private String startInterval;
    /**
     * Maps each device id to the worker job sampling that device. Its keys decide which devices
     * get a message, and the worker supplies the sampling interval for the quality check.
     */
    private Map<String, JanitzaWorkerJob> deviceWJ;
    private MainRTU rtu;
    /**
     * Apparent-power level, on the kVA scale computed in doDataQualityCheck, below which a sample
     * is never discarded.
     */
    private float dataValiditySThreshold;
    /**
     * Allowed difference between the two apparent-power estimates, as a fraction of the larger
     * one; for example, 0.2 allows 20 %.
     */
    private float dataValidityRelativeSDeviation;

    @Override
    public void execute(JobExecutionContext context) {
        try {
            TimeZone timeZone = TimeZone.getTimeZone("UTC");
            Calendar triggered = Calendar.getInstance(timeZone);
            log.info("Sender triggered at: " + Dictionary.dfTime.format(triggered.getTime()));
            this.rtu = (MainRTU) context.getJobDetail().getJobDataMap().get("main");
            // Moves the minute forward one at a time until it is a multiple of the sending
            // interval: with interval 15, a trigger at 10:07 gives 10:15, while 10:15 stays.
            // Setting minute 60 rolls the lenient Calendar into the next hour at minute 0, which
            // ends the loop. An interval of zero makes the modulo throw, and the outer catch
            // prints it.
            while (triggered.get(Calendar.MINUTE) % MainRTU.getSendingInterval() != 0) {
                triggered.set(Calendar.MINUTE, triggered.get(Calendar.MINUTE) + 1);
            }
            // Zeroing seconds and milliseconds makes the end a clean boundary such as
            // 10:15:00.000, which is used as both timestamp_end and timestamp_created.
            triggered.set(Calendar.SECOND, 0);
            triggered.set(Calendar.MILLISECOND, 0);
            deviceWJ = (Map) context.getJobDetail().getJobDataMap().get("devices");
            dataValiditySThreshold = MainRTU.getDataValiditySThreshold();
            dataValidityRelativeSDeviation = MainRTU.getDataValidityRelativeSDeviation();
            log.info(deviceWJ);
            log.info(rtu);
            String timePeriodEnd = Dictionary.dfTime.format(triggered.getTime());
            if (startInterval == null) {//for the first calculation: current time minus the sending interval
                Calendar c = Calendar.getInstance(timeZone);
                int minute = c.get(Calendar.MINUTE);
                // A negative minute borrows from the hour, so 10:05 with interval 15 gives 09:50.
                // Unlike the end, this start is not rounded to an interval boundary.
                c.set(Calendar.MINUTE, minute - MainRTU.getSendingInterval());
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                startInterval = Dictionary.dfTime.format(c.getTime());
            }

            // Every device's message carries the same start and end timestamps.
            for (String rtuId : deviceWJ.keySet()) {
                //create message for each device
                JSONObject msg = new JSONObject();
                // The workers add their samples under the same lock, so none is added between the
                // check and the calculations, which clear the lists, nor to only some of the lists.
                synchronized (JanitzaWorkerJob.class) {
                    // Must run before the calculations, since they read the lists this check
                    // writes back.
                    doDataQualityCheck(deviceWJ.get(rtuId), startInterval, timePeriodEnd, rtuId);
                    msg.put("category", "DATA");
                    msg.put("type", "MEASUREMENT_DATA");
                    msg.put("rtuId", rtuId);
                    msg.put("timestamp_start", startInterval);
                    msg.put("timestamp_end", timePeriodEnd);
                    //make payload list and add items
                    JSONArray payload = new JSONArray();
                    msg.put("payload", payload);
                    // The payload order is fixed: voltage, current, active energy, reactive
                    // energy. Each calculation clears its list, so the next interval starts empty.
                    payload.add(calculateVoltages(rtuId));
                    payload.add(calculateCurrents(rtuId));
                    payload.add(calculateActiveEnergy(rtuId));
                    payload.add(calculateReactiveEnergy(rtuId));
                }
                // timestamp_created equals the rounded interval end, not the moment of sending.
                msg.put("timestamp_created", Dictionary.dfTime.format(triggered.getTime()));
                log.info("MESSAGE: " + msg);
                if (MainRTU.isHeEnable()) {
                    // Reconnects once and waits 5 s. The connection is then checked again, and the
                    // message is sent only if the connection came up; otherwise it is saved to the
                    // buffer.
                    if (MainRTU.getWsHEClient() == null || !MainRTU.getWsHEClient().isConnected()) {
                        MainRTU.wsClientReconnect();
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } // end if
                    // If the reconnect did not bring the connection up, the else branch buffers
                    // the message instead.
                    if (MainRTU.getWsHEClient() != null && MainRTU.getWsHEClient().isConnected()) {
                        synchronized (MainRTU.getWsHEClient().getRtuSession().getRemote()) {
                            MainRTU.getWsHEClient().getRtuSession().getRemote().sendString(msg.toJSONString());
                        }
                        // Buffered messages are resent only after the current message has gone
                        // out.
                        ArrayList<String> buffer = rtu.getBufferMessages();
                        String mes = "";
                        if (buffer.size() > 0) {
                            try {
                                // Drains the buffer from the end, so later buffered messages are
                                // sent before earlier ones, then saves what is left: nothing.
                                while (buffer.size() > 0) {
                                    mes = buffer.remove(buffer.size() - 1);
                                    // Same lock as the report and the alarms: a send while another
                                    // is pending is refused.
                                    synchronized (MainRTU.getWsHEClient().getRtuSession().getRemote()) {
                                        MainRTU.getWsHEClient().getRtuSession().getRemote().sendString(mes);
                                    }
                                }
                                rtu.saveRestOfTheBuffer(buffer);
                            } catch (Exception ex) {
                                // The message whose send failed is put back at the end of the
                                // buffer, so it is the first one taken on the next drain. Messages
                                // already sent are no longer in the saved list.
                                buffer.add(mes);
                                rtu.saveRestOfTheBuffer(buffer);
                                log.error("ERROR occurred while sending messages from buffer. Saving " + buffer.size() + " messages to buffer file!");
                                ex.printStackTrace();
                            }
                        }
                    } else {
                        // Without a connection, the message is appended to the stored buffer and
                        // the whole buffer is saved again.
                        ArrayList<String> unsent = rtu.getBufferMessages();
                        unsent.add(msg.toJSONString());
                        rtu.saveRestOfTheBuffer(unsent);
                    }
                } // end if isHeEnable
            } // end for
            // This is set only after every device was handled. If an exception reaches the catch
            // below, the start stays unchanged, and the next run on this instance covers the
            // longer span.
            startInterval = timePeriodEnd;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the voltage object with one sub-object per phase holding the avg, max and min of this
     * interval's samples, then clears the device's voltage list. For L1 samples of 229, 231 and
     * 230 V, l1 holds v1avg 230, v1max 231 and v1min 229.
     */
    private JSONObject calculateVoltages(String rtuId) {
        JSONObject mainJO = new JSONObject();
        JSONObject l1 = new JSONObject();
        JSONObject l2 = new JSONObject();
        JSONObject l3 = new JSONObject();
        mainJO.put("measurementType", "MEASUREMENT_VOLTAGE");
        mainJO.put("unit", "V");
        mainJO.put("l1", l1);
        mainJO.put("l2", l2);
        mainJO.put("l3", l3);
        // The -1 starting values are never sent. On an empty list, min().get() throws, the catch
        // logs it, and l1 to l3 stay empty objects.
        float v1avg = 0;
        float v1min = -1;
        float v1max = -1;
        float v2avg = 0;
        float v2min = -1;
        float v2max = -1;
        float v3avg = 0;
        float v3min = -1;
        float v3max = -1;
        // Locks the list object itself while reading and clearing it; the caller also holds the
        // JanitzaWorkerJob class lock.
        synchronized (JanitzaWorkerJob.getVoltage().get(rtuId)) {
            List<Float> v1 = new ArrayList<>();
            List<Float> v2 = new ArrayList<>();
            List<Float> v3 = new ArrayList<>();
            for (Voltage v : JanitzaWorkerJob.getVoltage().get(rtuId)) {
                v1.add(v.getV1());
                v1avg += v.getV1();
                v2.add(v.getV2());
                v2avg += v.getV2();
                v3.add(v.getV3());
                v3avg += v.getV3();
            }
            log.info("size: " + v3.size());
            try {
                v1min = v1.stream().min(Comparator.comparing(f -> f)).get();
                v1max = v1.stream().max(Comparator.comparing(f -> f)).get();
                // Divides the running sum by the list size, which equals the number of values
                // collected in the loop above.
                v1avg = v1avg / JanitzaWorkerJob.getVoltage().get(rtuId).size();
                v2min = v2.stream().min(Comparator.comparing(f -> f)).get();
                v2max = v2.stream().max(Comparator.comparing(f -> f)).get();
                v2avg = v2avg / JanitzaWorkerJob.getVoltage().get(rtuId).size();
                v3min = v3.stream().min(Comparator.comparing(f -> f)).get();
                v3max = v3.stream().max(Comparator.comparing(f -> f)).get();
                v3avg = v3avg / JanitzaWorkerJob.getVoltage().get(rtuId).size();
                l1.put("v1avg", v1avg);
                l1.put("v1max", v1max);
                l1.put("v1min", v1min);
                l2.put("v2avg", v2avg);
                l2.put("v2max", v2max);
                l2.put("v2min", v2min);
                l3.put("v3avg", v3avg);
                l3.put("v3max", v3max);
                l3.put("v3min", v3min);
                // Clearing comes only after all nine values were put, so an exception earlier in
                // the block leaves the samples in place.
                JanitzaWorkerJob.getVoltage().get(rtuId).clear();
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }
        return mainJO;
    }

    /**
     * Follows the same steps as calculateVoltages for the three phase currents, in A. An empty
     * list likewise leaves l1 to l3 as empty objects.
     */
    private JSONObject calculateCurrents(String rtuId) {
        JSONObject mainJO = new JSONObject();
        JSONObject l1 = new JSONObject();
        JSONObject l2 = new JSONObject();
        JSONObject l3 = new JSONObject();
        mainJO.put("measurementType", "MEASUREMENT_CURRENT");
        mainJO.put("unit", "A");
        mainJO.put("l1", l1);
        mainJO.put("l2", l2);
        mainJO.put("l3", l3);
        float i1avg = 0;
        float i1min = -1;
        float i1max = -1;
        float i2avg = 0;
        float i2min = -1;
        float i2max = -1;
        float i3avg = 0;
        float i3min = -1;
        float i3max = -1;
        synchronized (JanitzaWorkerJob.getCurrent().get(rtuId)) {
            List<Float> i1 = new ArrayList<>();
            List<Float> i2 = new ArrayList<>();
            List<Float> i3 = new ArrayList<>();
            for (Current i : JanitzaWorkerJob.getCurrent().get(rtuId)) {
                i1.add(i.getI1());
                i1avg += i.getI1();
                i2.add(i.getI2());
                i2avg += i.getI2();
                i3.add(i.getI3());
                i3avg += i.getI3();
            }
            try {
                i1min = i1.stream().min(Comparator.comparing(f -> f)).get();
                i1max = i1.stream().max(Comparator.comparing(f -> f)).get();
                i1avg = i1avg / JanitzaWorkerJob.getCurrent().get(rtuId).size();
                i2min = i2.stream().min(Comparator.comparing(f -> f)).get();
                i2max = i2.stream().max(Comparator.comparing(f -> f)).get();
                i2avg = i2avg / JanitzaWorkerJob.getCurrent().get(rtuId).size();
                i3min = i3.stream().min(Comparator.comparing(f -> f)).get();
                i3max = i3.stream().max(Comparator.comparing(f -> f)).get();
                i3avg = i3avg / JanitzaWorkerJob.getCurrent().get(rtuId).size();
                l1.put("i1avg", i1avg);
                l1.put("i1max", i1max);
                l1.put("i1min", i1min);
                l2.put("i2avg", i2avg);
                l2.put("i2max", i2max);
                l2.put("i2min", i2min);
                l3.put("i3avg", i3avg);
                l3.put("i3max", i3max);
                l3.put("i3min", i3min);
                JanitzaWorkerJob.getCurrent().get(rtuId).clear();
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }
        return mainJO;
    }

    /**
     * Sums each sample's energy per phase and puts the sums directly under l1, l2 and l3, then
     * clears the list. Unlike voltage and current, an empty list yields 0 for each phase rather
     * than an empty object. Copies of the last valid sample that the quality check put in place of
     * discarded ones are summed like any other sample.
     */
    private JSONObject calculateActiveEnergy(String rtuId) {
        JSONObject mainJO = new JSONObject();
        mainJO.put("measurementType", "MEASUREMENT_ACTIVEENERGY");
        mainJO.put("unit", "kWh");
        float aEn1 = 0;
        float aEn2 = 0;
        float aEn3 = 0;
        synchronized (JanitzaWorkerJob.getActiveEne().get(rtuId)) {
            for (ActiveEnergy ae : JanitzaWorkerJob.getActiveEne().get(rtuId)) {
                aEn1 += ae.getAe1();
                aEn2 += ae.getAe2();
                aEn3 += ae.getAe3();
            }
            mainJO.put("l1", aEn1);
            mainJO.put("l2", aEn2);
            mainJO.put("l3", aEn3);
            JanitzaWorkerJob.getActiveEne().get(rtuId).clear();
        }
        return mainJO;
    }

    /**
     * Uses the same summing as calculateActiveEnergy for the reactive energy list, reported in
     * varh.
     */
    private JSONObject calculateReactiveEnergy(String rtuId) {
        JSONObject mainJO = new JSONObject();
        mainJO.put("measurementType", "MEASUREMENT_REACTIVEENERGY");
        mainJO.put("unit", "varh");
        float rEn1 = 0;
        float rEn2 = 0;
        float rEn3 = 0;
        synchronized (JanitzaWorkerJob.getReactiveEne().get(rtuId)) {
            for (ReactiveEnergy re : JanitzaWorkerJob.getReactiveEne().get(rtuId)) {
                rEn1 += re.getRe1();
                rEn2 += re.getRe2();
                rEn3 += re.getRe3();
            }
            mainJO.put("l1", rEn1);
            mainJO.put("l2", rEn2);
            mainJO.put("l3", rEn3);
            JanitzaWorkerJob.getReactiveEne().get(rtuId).clear();
        }
        return mainJO;
    }

    /**
     * Compares two apparent-power estimates per sample and phase and drops samples where they
     * disagree. Voltage and current samples are removed outright. Energy samples are replaced by a
     * copy of the last valid one, so the energy lists keep one entry per checked sample whenever
     * at least one sample is valid. Reads the shared lists directly and relies on the caller
     * holding the JanitzaWorkerJob class lock.
     */
    private void doDataQualityCheck(JanitzaWorkerJob worker, String timePeriodStart, String timePeriodEnd, String rtuId) {
        int countMeasurements = 0;
        int countTotalDiscardedInInterval = 0;
        // Converts the sampling interval from milliseconds to hours, so 1000 ms gives 1/3600 h.
        // Dividing a per-sample energy by this value gives an average power.
        float time = (worker.getSamplingInterval() / 1000.0f) / 60 / 60;

        //get list of measurements for all physical quantities from the STATIC collections, NOT local lists of samples
        List<Voltage> voltages = JanitzaWorkerJob.getVoltage().get(rtuId);
        List<Current> currents = JanitzaWorkerJob.getCurrent().get(rtuId);
        List<ActiveEnergy> activeE = JanitzaWorkerJob.getActiveEne().get(rtuId);
        List<ReactiveEnergy> reactiveE = JanitzaWorkerJob.getReactiveEne().get(rtuId);

        List<Voltage> voltagesFiltered = new ArrayList<>();
        List<Current> currentsFiltered = new ArrayList<>();
        List<ActiveEnergy> activeEFiltered = new ArrayList<>();
        List<ReactiveEnergy> reactiveEFiltered = new ArrayList<>();

        Voltage v = null;
        Current c = null;
        ActiveEnergy ae = null;
        ReactiveEnergy re = null;

        // Samples are paired by index, so only indices present in all four lists are checked. With
        // sizes 60, 60, 59 and 60, 59 samples are checked, and the extra entries are not carried
        // into the filtered lists.
        countMeasurements = Math.min(Math.min(voltages.size(), currents.size()), Math.min(activeE.size(), reactiveE.size()));

        int missingValidMeasurements = 0;

        for (int i = 0; i < countMeasurements; i++) {
            v = voltages.get(i);
            c = currents.get(i);
            ae = activeE.get(i);
            re = reactiveE.get(i);
            float voltage = 0;
            float current = 0;
            float activePower = 0;
            float reactivePower = 0;
            boolean discard = false;

            //check each phase
            for (int j = 0; j < 3; j++) {
                if (j == 0) {//L1
                    voltage = v.getV1();
                    current = c.getI1();
                    // For example, 0.0005 kWh over 1/3600 h gives 1.8 kW.
                    activePower = ae.getAe1() / time;
                    reactivePower = re.getRe1() / time;
                } else if (j == 1) {//L2
                    voltage = v.getV2();
                    current = c.getI2();
                    activePower = ae.getAe2() / time;
                    reactivePower = re.getRe2() / time;
                } else {//L3
                    voltage = v.getV3();
                    current = c.getI3();
                    activePower = ae.getAe3() / time;
                    reactivePower = re.getRe3() / time;
                }
                //S_UI = |U*I|
                //S_PQ = sqrt(P^2 + Q^2)
                double sUi = Math.abs((voltage * current) / 1000);
                double sPq = Math.sqrt(Math.pow(activePower, 2) + Math.pow(reactivePower, 2));

                log.info("Device: " + rtuId + " phase: " + (j + 1) + " V: " + voltage + " I: " + current + " Power active: " + activePower + " Power reactive: " + reactivePower + " -- S_UI: " + sUi + " S_PQ: " + sPq);

                // A sample is discarded only if the larger estimate exceeds the threshold and the
                // two differ by more than the relative share of it. With threshold 0.5 and
                // deviation 0.2, sUi 2.3 and sPq 1.5 differ by 0.8, which is more than 0.46, so
                // the sample goes. Samples whose larger estimate is at or below the threshold
                // always pass.
                if ((Math.max(sUi, sPq) > dataValiditySThreshold) && (Math.abs(sUi - sPq) > (dataValidityRelativeSDeviation * Math.max(sUi, sPq)))) {
                    discard = true;
                    countTotalDiscardedInInterval++;
                    log.info("Discarded measurement sample on device: " + rtuId + " in interval [" + timePeriodStart + ", " + timePeriodEnd + "]" + " S_UI: " + sUi + ", S_PQ: " + sPq + " on phase: " + (j + 1));
                    // One failing phase discards the whole sample, so
                    // countTotalDiscardedInInterval counts samples, not phases.
                    break;
                }
            }
            if (discard) {
                log.info("Total discarded intervals in interval [" + timePeriodStart + ", " + timePeriodEnd + "]: " + countTotalDiscardedInInterval);

                // The voltage and current of a discarded sample are dropped. Its energy slot is
                // filled with the last valid energy sample, or counted as missing when no valid
                // sample has been seen yet.
                if (!activeEFiltered.isEmpty() && !reactiveEFiltered.isEmpty()) {
                    activeEFiltered.add(activeEFiltered.get(activeEFiltered.size() - 1));
                    reactiveEFiltered.add(reactiveEFiltered.get(reactiveEFiltered.size() - 1));
                } else {
                    missingValidMeasurements++;
                }

            } else {//energy values are valid
                voltagesFiltered.add(v);
                currentsFiltered.add(c);
                activeEFiltered.add(ae);
                reactiveEFiltered.add(re);
            }

            //set temp variables to null to start fresh
            v = null;
            c = null;
            ae = null;
            re = null;

        }//check measurements within the timePeriod

        //samples discarded before the first valid one are replaced by the last valid energy values
        for (int k = 0; k < missingValidMeasurements; k++) {
            if (!activeEFiltered.isEmpty() && !reactiveEFiltered.isEmpty()) {
                activeEFiltered.add(activeEFiltered.get(activeEFiltered.size() - 1));
                reactiveEFiltered.add(reactiveEFiltered.get(reactiveEFiltered.size() - 1));
            } else {
                log.info("All measurements are discarded on device: " + rtuId + " in interval [" + timePeriodStart + ", " + timePeriodEnd + "]");
            }
        }
        log.info("Original V size: " + voltages.size() + " -- filtered: " + voltagesFiltered.size());
        log.info("Original AE size: " + activeE.size() + " -- filtered: " + activeEFiltered.size());

        // The calculations that follow read the lists through the same getters, so they rely on
        // these updates happening first.
        updateVoltage(rtuId, voltagesFiltered);
        updateCurrent(rtuId, currentsFiltered);
        updateActiveEnergy(rtuId, activeEFiltered);
        updateReactiveEnergy(rtuId, reactiveEFiltered);
    }

    /**
     * Clears the collected list under its own lock, then passes the filtered list to setVoltage.
     * The filtered list is a separate ArrayList, so the clear does not empty it.
     */
    private void updateVoltage(String rtuId, List<Voltage> voltagesFiltered) {
        synchronized (JanitzaWorkerJob.getVoltage().get(rtuId)) {
            JanitzaWorkerJob.getVoltage().get(rtuId).clear();
            JanitzaWorkerJob.setVoltage(rtuId, voltagesFiltered);
        }
    }

    /**
     * Performs the same clear-then-set step as updateVoltage for the current samples.
     */
    private void updateCurrent(String rtuId, List<Current> currentsFiltered) {
        synchronized (JanitzaWorkerJob.getCurrent().get(rtuId)) {
            JanitzaWorkerJob.getCurrent().get(rtuId).clear();
            JanitzaWorkerJob.setCurrent(rtuId, currentsFiltered);
        }
    }

    /**
     * Performs the same clear-then-set step for the active energy samples, including any copies
     * added for discarded samples.
     */
    private void updateActiveEnergy(String rtuId, List<ActiveEnergy> activeEFiltered) {
        synchronized (JanitzaWorkerJob.getActiveEne().get(rtuId)) {
            JanitzaWorkerJob.getActiveEne().get(rtuId).clear();
            JanitzaWorkerJob.setActiveEne(rtuId, activeEFiltered);
        }
    }

    /**
     * Performs the same clear-then-set step for the reactive energy samples.
     */
    private void updateReactiveEnergy(String rtuId, List<ReactiveEnergy> reactiveEFiltered) {
        synchronized (JanitzaWorkerJob.getReactiveEne().get(rtuId)) {
            JanitzaWorkerJob.getReactiveEne().get(rtuId).clear();
            JanitzaWorkerJob.setReactiveEne(rtuId, reactiveEFiltered);
        }
    }
}
