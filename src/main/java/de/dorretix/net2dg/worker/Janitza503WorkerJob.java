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
 * Quartz job for the 503 model. It reads mean voltage, mean current and per-interval energy over
 * Modbus. A sample is kept only if every phase is within range.
 */
public class Janitza503WorkerJob extends JanitzaWorkerJob implements Job {

	// logger
	private static final Logger log = LogManager.getLogger(Janitza503WorkerJob.class);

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
		log.info("Sampler triggered at: " + Dictionary.dfTime.format(triggered.getTime()));

		// extract parameters
		if (!parametersExtracted) {
			// Parameters are read from the context only while parametersExtracted is false. Later
			// runs reuse the fields.
			extractParameters(context);
		}

		// Any exception from connecting, reading or checking is logged by message only and starts
		// the retry policy. If the client is still null or disconnected after checkConnection,
		// this run reads nothing and starts no retry.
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

		// One request reads the three registers 8160 to 8162 as phases a, b and c. The raw value
		// is tenths of a volt, so 2301 becomes 230.1 V, then it is multiplied by the phase's
		// transformer ratio.
		synchronized (voltages) {
			// read MEAN voltages
			int[] va = modbusClient.ReadHoldingRegisters(8160, 3);

			v = new Voltage(va[0] / 10.0F * vt_ratio_a, va[1] / 10.0F * vt_ratio_b,
					va[2] / 10.0F * vt_ratio_c);
			log.info(v.toString());
		}
		processEvents.processEvents(deviceId, undervoltageThreshold, overvoltageThreshold, v.getV1(), v.getV2(), v.getV3());
	}

	// read from the device the currents
	@Override
	public void readCurrents() throws ModbusException, IOException {
		// MEAN CURRENT in mA
		synchronized (currents) {
			// Registers 8157 to 8159 hold mean current in mA. A value of 5000 with ratio 1 gives
			// 5.0 A.
			int[] ca = modbusClient.ReadHoldingRegisters(8157, 3);

			c = new Current(ca[0] * ct_ratio_a / 1000.0F, ca[1] * ct_ratio_b / 1000.0F,
					ca[2] * ct_ratio_c / 1000.0F);
			log.info(c.toString());
		}
	}

	// read from the device the active energy
	@Override
	public void readActiveEnergy() throws ModbusException, IOException {
		// Converts samplingInterval from milliseconds to hours: 60000 ms gives 60000/1000/60/60 ≈
		// 0.0167 h. The float cast makes every division fractional.
		float time = (float) samplingInterval / 1000 / 60 / 60;

		synchronized (activeEn) {
			// POWER transformed in to ENERGY in kWh
			int[] pa = modbusClient.ReadHoldingRegisters(8166, 3);

			// Power in tenths of a watt is multiplied by hours and both transformer ratios, then
			// divided by 1000 for kWh. With raw 10000 and ratios 1: 1000 W × 0.0167 h / 1000 ≈
			// 0.0167 kWh.
			ae = new ActiveEnergy(pa[0] / 10.0F * time * ct_ratio_a * vt_ratio_a / 1000,
					pa[1] / 10.0F * time * ct_ratio_b * vt_ratio_b / 1000,
					pa[2] / 10.0F * time * ct_ratio_c * vt_ratio_c / 1000);
			log.info(ae.toString());
		}
	}

	// read from the device the reactive energy
	@Override
	public void readReactiveEnergy() throws ModbusException, IOException {
		float time = (float) samplingInterval / 1000 / 60 / 60;

		synchronized (reactiveEn) {
			// POWER transformed in to ENERGY in kWh
			int[] pr = modbusClient.ReadHoldingRegisters(8172, 3);

			// Same conversion as active energy, read from registers 8172 to 8174.
			re = new ReactiveEnergy(pr[0] / 10.0F * time * ct_ratio_a * vt_ratio_a / 1000,
					pr[1] / 10.0F * time * ct_ratio_b * vt_ratio_b / 1000,
					pr[2] / 10.0F * time * ct_ratio_c * vt_ratio_c / 1000);
			log.info(re.toString());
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
		// Reads each register with its own request, twelve Modbus calls in all. The scaled values
		// are only logged, never stored.
		float time = (float) samplingInterval / 1000 / 60 / 60;

		log.info("=== CURRENTS === MEAN [A] multipled with current transformer: " + ct_ratio_a);
		log.info("8157: " + modbusClient.ReadHoldingRegisters(8157, 1)[0] * ct_ratio_a / 1000);
		log.info("8158: " + modbusClient.ReadHoldingRegisters(8158, 1)[0] * ct_ratio_b / 1000);
		log.info("8159: " + modbusClient.ReadHoldingRegisters(8159, 1)[0] * ct_ratio_c / 1000);

		log.info("=== VOLTAGE === MEAN [V] divided by 10 and multiplied with voltage transformer: " + vt_ratio_a);
		log.info("8160: " + modbusClient.ReadHoldingRegisters(8160, 1)[0] / 10 * vt_ratio_a);
		log.info("8161: " + modbusClient.ReadHoldingRegisters(8161, 1)[0] / 10 * vt_ratio_b);
		log.info("8162: " + modbusClient.ReadHoldingRegisters(8162, 1)[0] / 10 * vt_ratio_c);

		log.info("=== Active power POWER transformed in Energy [kWh] ===");
		log.info(
				"8166: " + modbusClient.ReadHoldingRegisters(8166, 1)[0] / 10.0F * time * ct_ratio_a * vt_ratio_a / 1000);
		log.info(
				"8167: " + modbusClient.ReadHoldingRegisters(8167, 1)[0] / 10.0F * time * ct_ratio_b * vt_ratio_b / 1000);
		log.info(
				"8168: " + modbusClient.ReadHoldingRegisters(8168, 1)[0] / 10.0F * time * ct_ratio_c * vt_ratio_c / 1000);

		log.info("=== Reactive power POWER transformed in Energy [kWh] ===");
		log.info(
				"8172: " + modbusClient.ReadHoldingRegisters(8172, 1)[0] / 10.0F * time * ct_ratio_a * vt_ratio_a / 1000);
		log.info(
				"8173: " + modbusClient.ReadHoldingRegisters(8173, 1)[0] / 10.0F * time * ct_ratio_b * vt_ratio_b / 1000);
		log.info(
				"8174: " + modbusClient.ReadHoldingRegisters(8174, 1)[0] / 10.0F * time * ct_ratio_c * vt_ratio_c / 1000);
		log.info("====================");

	}
}
