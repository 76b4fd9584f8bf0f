package de.dorretix.net2dg.worker;

import de.dorretix.net2dg.modbus.ProcessEvents;
import de.dorretix.net2dg.model.ActiveEnergy;
import de.dorretix.net2dg.model.Current;
import de.dorretix.net2dg.model.ReactiveEnergy;
import de.dorretix.net2dg.model.Voltage;
import de.dorretix.net2dg.util.Dictionary;
import de.re.easymodbus.exceptions.ModbusException;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz job for the 96 model. The flow matches the 503 job, but the register addresses differ and
 * each phase is read with a separate request.
 */
public class Janitza96WorkerJob extends JanitzaWorkerJob implements Job {

	// logger
	private static final Logger log = LogManager.getLogger(Janitza96WorkerJob.class);

	// sampled data
	private Voltage v = null;
	private Current c = null;
	private ActiveEnergy ae = null;
	private ReactiveEnergy re = null;

	// scheduler execution
	// read values
	// perform data quality check
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {

		ProcessEvents processEvents = new ProcessEvents();

		// sampler triggered
		TimeZone timeZone = TimeZone.getTimeZone("UTC");
		Calendar triggered = Calendar.getInstance(timeZone);

		// extract parameters
		if (!parametersExtracted) {
			extractParameters(context);
		}

		// Logged after extraction so that deviceId is already set.
		log.info("Sampler for device: " + deviceId + " triggered at: " + Dictionary.dfTime.format(triggered.getTime()));

		// Any exception is logged with its stack trace and starts the retry policy. If the client
		// is still null or disconnected after checkConnection, nothing is read and no retry
		// starts.
		try {

			// check connection
			checkConnection();

			// start sampling
			if (modbusClient != null && modbusClient.isConnected()) {

				// get current voltage current
				readValues(processEvents);

				// data quality check
				if (!performDataQualityCheck()) {
					retryPolicyActivation(processEvents);
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage());
			e.printStackTrace();

			retryPolicyActivation(processEvents);
		}

		// Quartz runs a new job for every sample, which connects anew: close this one's connection
		if (modbusClient != null) {
			modbusClient.Disconnect();
		}
	}

	// read from the device the voltages
	@Override
	public void readVoltages(ProcessEvents processEvents) throws ModbusException, IOException {

		// Locks this device's shared voltage list, so a list for deviceId must exist before the
		// first read. Registers 3960 to 3962 hold tenths of a volt: 2301 becomes 230.1 V, times
		// the ratio.
		synchronized (JanitzaWorkerJob.voltage.get(deviceId)) {
			// MEAN voltages
			float vA = modbusClient.ReadHoldingRegisters(3960, 1)[0] / 10.0F * vt_ratio_a;
			float vB = modbusClient.ReadHoldingRegisters(3961, 1)[0] / 10.0F * vt_ratio_b;
			float vC = modbusClient.ReadHoldingRegisters(3962, 1)[0] / 10.0F * vt_ratio_c;

			v = new Voltage(vA, vB, vC);
		}
		processEvents.processEvents(deviceId, undervoltageThreshold, overvoltageThreshold, v.getV1(), v.getV2(), v.getV3());
	}

	// read from the device the currents
	@Override
	public void readCurrents() throws ModbusException, IOException {
		// MEAN CURRENT in mA
		synchronized (JanitzaWorkerJob.current.get(deviceId)) {
			// Registers 4346 to 4348 hold mean current in mA. A value of 10500 with ratio 1 gives
			// 10.5 A.
			c = new Current(modbusClient.ReadHoldingRegisters(4346, 1)[0] * ct_ratio_a / 1000.0F,
					modbusClient.ReadHoldingRegisters(4347, 1)[0] * ct_ratio_b / 1000.0F,
					modbusClient.ReadHoldingRegisters(4348, 1)[0] * ct_ratio_c / 1000.0F);
		}

	}

	// read from the device the active energy
	@Override
	public void readActiveEnergy() throws ModbusException, IOException {
		// Milliseconds to hours: 900000 ms gives 0.25 h.
		float time = (float) samplingInterval / 1000 / 60 / 60;

		// Uses registers 3920 to 3922, which logRegisters labels as measured rather than mean
		// power. With raw 10000 and ratios 1: 1000 W × 0.25 h / 1000 = 0.25 kWh.
		synchronized (JanitzaWorkerJob.activeEne.get(deviceId)) {
			// POWER transformed in ENERGY in kWh
			ae = new ActiveEnergy(modbusClient.ReadHoldingRegisters(3920, 1)[0] / 10.0F * time * ct_ratio_a * vt_ratio_a
					/ 1000, modbusClient.ReadHoldingRegisters(3921, 1)[0] / 10.0F * time * ct_ratio_b * vt_ratio_b / 1000,
					modbusClient.ReadHoldingRegisters(3922, 1)[0] / 10.0F * time * ct_ratio_c * vt_ratio_c / 1000);
		}
	}

	// read from the device the reactive energy
	@Override
	public void readReactiveEnergy() throws ModbusException, IOException {
		float time = (float) samplingInterval / 1000 / 60 / 60;

		// Same conversion as active energy, from registers 3924 to 3926.
		synchronized (JanitzaWorkerJob.reactiveEne.get(deviceId)) {
			// Reactive power POWER transformed in ENERGY in kWh
			re = new ReactiveEnergy(modbusClient.ReadHoldingRegisters(3924, 1)[0] / 10.0F * time * ct_ratio_a * vt_ratio_a
					/ 1000, modbusClient.ReadHoldingRegisters(3925, 1)[0] / 10.0F * time * ct_ratio_b * vt_ratio_b / 1000,
					modbusClient.ReadHoldingRegisters(3926, 1)[0] / 10.0F * time * ct_ratio_c * vt_ratio_c / 1000);
		}
	}

	// check measured voltages, currents
	@Override
	public boolean performDataQualityCheck() throws IOException {
		// use in this case MEAN voltage and current

		log.info(v);
		log.info(c);
		log.info(ae);
		log.info(re);
		// check if any measured value is present
		if (v == null || c == null || ae == null || re == null) {

			// quality check is not passed because values not available
			return false;
		} else {

			// check if the measured values are within the defined range
			// check voltage and current of phase L1
			if (v.getV1() < voltageMin || v.getV1() > voltageMax || c.getI1() < currentMin || c.getI1() > currentMax) {

				// Bounds are inclusive, so a value equal to voltageMin or currentMax still passes.
				log.info("DQ failed on phase 1");
				return false;
			}

			// check voltage and current of phase L2
			if (v.getV2() < voltageMin || v.getV2() > voltageMax || c.getI2() < currentMin || c.getI2() > currentMax) {

				log.info("DQ failed on phase 2");
				return false;
			}

			// check voltage and current of phase L3
			if (v.getV3() < voltageMin || v.getV3() > voltageMax || c.getI3() < currentMin || c.getI3() > currentMax) {

				log.info("DQ failed on phase 3");
				return false;
			}

			// Save data as all data quality checks are passed, under the lock that the sender
			// checks, aggregates and clears the lists with
			synchronized (JanitzaWorkerJob.class) {
				JanitzaWorkerJob.voltage.get(deviceId).add(v);
				// Lists for deviceId must already exist in all four maps. The energies are stored
				// without any range check.
				JanitzaWorkerJob.current.get(deviceId).add(c);
				JanitzaWorkerJob.activeEne.get(deviceId).add(ae);
				JanitzaWorkerJob.reactiveEne.get(deviceId).add(re);
			}

			if (logging) {
				// log sampled values
				sampleLog();
			}

			// data quality check is passed
			return true;
		}
	}

	// log registers
	@Override
	public void logRegisters() throws ModbusException, IOException {
		// Logs raw register values with no scaling or transformer ratios. The local arrays c and v
		// shadow the sample fields, which stay unchanged.
		log.info("=== CURRENTS === MEASURED [mA]");

		int[] c = modbusClient.ReadHoldingRegisters(3916, 3);
		log.info("3916: " + c[0]);
		log.info("3917: " + c[1]);
		log.info("3918: " + c[2]);

		log.info("=== CURRENTS === MEAN [mA]");
		int[] cm = modbusClient.ReadHoldingRegisters(4346, 3);
		log.info("4346: " + cm[0]);
		log.info("4347: " + cm[1]);
		log.info("4348: " + cm[2]);

		log.info("=== VOLTAGE === MEASURED [V]");
		int[] v = modbusClient.ReadHoldingRegisters(3530, 3);
		log.info("3530: " + v[0]);
		log.info("3531: " + v[1]);
		log.info("3532: " + v[2]);

		log.info("=== VOLTAGE === MEAN [V]");
		int[] vm = modbusClient.ReadHoldingRegisters(3960, 3);
		log.info("3960: " + vm[0]);
		log.info("3961: " + vm[1]);
		log.info("3962: " + vm[2]);

		log.info("=== POWER ACTIVE === MEASURED [W]");
		int[] pa = modbusClient.ReadHoldingRegisters(3920, 3);
		log.info("3920: " + pa[0]);
		log.info("3921: " + pa[1]);
		log.info("3922: " + pa[2]);

		log.info("=== POWER ACTIVE === MEAN [W]");
		int[] pam = modbusClient.ReadHoldingRegisters(4350, 3);
		log.info("4350: " + pam[0]);
		log.info("4351: " + pam[1]);
		log.info("4352: " + pam[2]);

		log.info("=== POWER REACTIVE === MEASURED [var]");
		int[] pr = modbusClient.ReadHoldingRegisters(3924, 3);
		log.info("3924: " + pr[0]);
		log.info("3925: " + pr[1]);
		log.info("3926: " + pr[2]);

		log.info("=== POWER REACTIVE === MEAN [var]");
		int[] prm = modbusClient.ReadHoldingRegisters(4354, 3);
		log.info("4354: " + prm[0]);
		log.info("4355: " + prm[1]);
		log.info("4356: " + prm[2]);

		log.info("====================");

	}
}
