/*
 * Turns three phase voltages of a device into alarm messages. processEvents classifies each phase,
 * and generateEvent remembers per phase which abnormal state is running, so only an entry into a
 * new under- or overvoltage state is sent. sendEvent pushes the JSON from eventToJson over the
 * WebSocket client held by MainRTU. A return to normal is only logged and clears the stored state.
 * The state lives in the instance, so each ProcessEvents object tracks its own phases.
 */
package de.dorretix.net2dg.modbus;

import de.dorretix.net2dg.model.Event;
import de.dorretix.net2dg.model.EventType;
import de.dorretix.net2dg.util.Dictionary;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

public class ProcessEvents {
    private static final Logger log = LogManager.getLogger(ProcessEvents.class);
    /**
     * Phase number 1 to 3 mapped to the abnormal type currently running on it; an absent phase
     * means normal.
     */
    private final Map<Integer, EventType> startedEvents = new HashMap<>();
    public ProcessEvents(){}

    /**
     * Both thresholds are exclusive. With 207 and 253, a phase at exactly 207 or 253 counts as
     * normal, while 206.9 is undervoltage.
     */
    public void processEvents(String deviceId, int undervoltageThreshold, int overvoltageThreshold, float vA, float vB, float vC){
        try {
            if (vA < undervoltageThreshold){
                generateEvent(deviceId, undervoltageThreshold, overvoltageThreshold, 1, EventType.UNDERVOLTAGE);
            } else if (vA > overvoltageThreshold){
                generateEvent(deviceId, undervoltageThreshold, overvoltageThreshold, 1, EventType.OVERVOLTAGE);
            } else {
                generateEvent(deviceId, undervoltageThreshold, overvoltageThreshold, 1, EventType.NORMAL);
            }
            if (vB < undervoltageThreshold){
                generateEvent(deviceId, undervoltageThreshold, overvoltageThreshold, 2, EventType.UNDERVOLTAGE);
            } else if (vB > overvoltageThreshold){
                generateEvent(deviceId, undervoltageThreshold, overvoltageThreshold, 2, EventType.OVERVOLTAGE);
            } else {
                generateEvent(deviceId, undervoltageThreshold, overvoltageThreshold, 2, EventType.NORMAL);
            }
            if (vC < undervoltageThreshold){
                generateEvent(deviceId, undervoltageThreshold, overvoltageThreshold, 3, EventType.UNDERVOLTAGE);
            } else if (vC > overvoltageThreshold){
                generateEvent(deviceId, undervoltageThreshold, overvoltageThreshold, 3, EventType.OVERVOLTAGE);
            } else {
                generateEvent(deviceId, undervoltageThreshold, overvoltageThreshold, 3, EventType.NORMAL);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void generateEvent(String deviceId, int undervoltageThreshold, int overvoltageThreshold, int phase, EventType eventType) throws ParseException {
        if (eventType == EventType.NORMAL){
            if (startedEvents.containsKey(phase)){
                log.info("Event on phase " + phase + " ended.");
                startedEvents.remove(phase);
            }
            return;
        }
        // A repeat of the running type sends nothing. A switch from under- to overvoltage on the
        // same phase falls through and is sent as a new event.
        if (startedEvents.containsKey(phase) && startedEvents.get(phase) == eventType) return;
        Event event = new Event(eventType);
        event.setPhase(phase);
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        Date timestamp = Calendar.getInstance(timeZone).getTime();
        event.setStarted_at(timestamp);

        // Recorded before sending, so that a failed send in sendEvent can remove it again.
        startedEvents.put(phase, eventType);
        log.info("Event: " + eventType.toString() + " started on phase: " + phase + " at: " + timestamp);
        sendEvent(deviceId, undervoltageThreshold, overvoltageThreshold, event);
    }

    public void sendEvent(String deviceId, int undervoltageThreshold, int overvoltageThreshold, Event event) {

        // The reconnect attempt swallows its own errors. If the client is still unusable, the send
        // below throws and is handled by the catch.
        if (MainRTU.getWsHEClient() == null || !MainRTU.getWsHEClient().isConnected()) {
            MainRTU.wsClientReconnect();
        }

        try {

            // Same lock as the reports: a send while another is pending is refused.
            synchronized (MainRTU.getWsHEClient().getRtuSession().getRemote()) {
                MainRTU.getWsHEClient().getRtuSession().getRemote().sendString(eventToJson(deviceId, undervoltageThreshold, overvoltageThreshold, event));

            }
            log.info("event " + event.getType().toString() + " on phase " + event.getPhase() + " sent");

        } catch (Exception e) {
            e.printStackTrace();
            // not sent: the next check of this phase starts the event again
            startedEvents.remove(event.getPhase());
        }
    }

    /**
     * Builds a DATA/EVENT_ALARM message with the device id, the start time formatted by
     * Dictionary.dfTime and a payload holding the alarm code and a text naming the phase and
     * crossed threshold.
     */
    public String eventToJson(String deviceId, int undervoltageThreshold, int overvoltageThreshold, Event event)  {
        if(event == null){
            log.error("createAlarmJSON() alarm is NULL");
            return null;
        }

        JSONObject payload = new JSONObject();
        String descStr = "";
        String errorCode = "";
        switch (event.getType()){
            case OVERVOLTAGE:
                descStr = "Voltage in phase " + event.getPhase() + " over threshold: " + overvoltageThreshold;
                errorCode = "egc_29";
                break;
            case UNDERVOLTAGE:
                descStr = "Voltage in phase " + event.getPhase()  + " under threshold: " + undervoltageThreshold;
                errorCode = "egc_30";
                break;
            // NORMAL and any other type have no alarm code, so null is returned instead of a
            // message.
            default:
                log.error("Cannot process the EventType: " + event.getType());
                return null;
        }

        payload.put("type", errorCode);
        payload.put("description", descStr);

        JSONObject jo = new JSONObject();
        jo.put("category", "DATA");
        jo.put("type", "EVENT_ALARM");
        jo.put("rtuId", deviceId);
        jo.put("timestamp_created", Dictionary.dfTime.format(event.getStarted_at()));
        jo.put("payload", payload);

        return jo.toJSONString();
    }

}
