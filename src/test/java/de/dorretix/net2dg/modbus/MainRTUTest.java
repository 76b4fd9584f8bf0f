/*
 * Checks how MainRTU schedules its Quartz jobs from conf.properties once a second device is added.
 * Nothing is scheduled when a device's sampling interval outlasts the 15-minute sending interval.
 * Otherwise there is one senderJob running CalculateAndSend and one Janitza96WorkerJob per device,
 * each repeating at its own interval.
 */
package de.dorretix.net2dg.modbus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorretix.net2dg.Gateway;
import de.dorretix.net2dg.worker.Janitza96WorkerJob;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.impl.matchers.GroupMatcher;

class MainRTUTest {

    private static void startWithDevice2(int samplingMillis) throws Exception {
        Gateway.start("device.2.id=rtu-2", "device.2.ip=127.0.0.2", "device.2.trc.primary=1", "device.2.trc.secondary=1",
                "interval.2.sampling=" + samplingMillis, "event.2.undervoltage=207", "event.2.overvoltage=253");
    }

    @Test
    void startSchedulesSenderAndOneSamplerPerDeviceUnlessASamplingIntervalOutlastsSending() throws Exception {
        // the highest sampling interval, device 2's, is 16 minutes against 15 of sending
        startWithDevice2(960000);
        // 960000 ms is 16 minutes, one more than the sending interval, so no job at all is
        // scheduled.
        assertTrue(Gateway.scheduler().getJobKeys(GroupMatcher.anyJobGroup()).isEmpty());

        startWithDevice2(30000);
        Scheduler scheduler = Gateway.scheduler();
        Set<String> samplers = new HashSet<>();
        for (JobKey key : scheduler.getJobKeys(GroupMatcher.anyJobGroup())) {
            JobDetail job = scheduler.getJobDetail(key);
            // Each job is expected to have a single trigger, and the cast fails if it is not a
            // SimpleTrigger.
            SimpleTrigger trigger = (SimpleTrigger) scheduler.getTriggersOfJob(key).get(0);
            if (key.getName().equals("senderJob")) {
                assertEquals(CalculateAndSend.class, job.getJobClass());
                assertEquals(15 * 60000, trigger.getRepeatInterval());
            } else {
                assertEquals(Janitza96WorkerJob.class, job.getJobClass());
                String deviceId = job.getJobDataMap().getString("deviceId");
                // Device 1 keeps the 60000 ms interval from conf.properties, while device 2 uses
                // the 30000 ms given here.
                assertEquals(deviceId.equals("rtu-1") ? 60000 : 30000, trigger.getRepeatInterval());
                samplers.add(deviceId);
            }
        }
        assertEquals(Set.of("rtu-1", "rtu-2"), samplers);
        // Three keys means nothing is scheduled beyond the sender and the two samplers.
        assertEquals(3, scheduler.getJobKeys(GroupMatcher.anyJobGroup()).size());
    }
}
