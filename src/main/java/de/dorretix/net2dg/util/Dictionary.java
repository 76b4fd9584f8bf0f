package de.dorretix.net2dg.util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shared JSON key names and fixed values for the message protocol. Changing a string here changes
 * the JSON that MessageProtocol builds. dfTime is one static formatter for all callers, which
 * takes them one at a time, and its Z writes a numeric offset such as +0000.
 */
public class Dictionary {
	// Zeit

	// SimpleDateFormat keeps its state while formatting: one format or parse at a time
	public static DateFormat dfTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ") {
		@Override
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
			return super.format(date, toAppendTo, pos);
		}

		@Override
		public synchronized Date parse(String source, ParsePosition pos) {
			return super.parse(source, pos);
		}
	};

	// Nachrichtenprotokoll Dictionary----------------------------------

	public static final String CATEGORY = "category";

	public static final String TYPE = "type";

	public static final String TIMESTAMP = "timestamp";

	/**
	 * Same string as the data key payload further down, so both name the same JSON field.
	 */
	public static final String PAYLOAD = "payload";

	/**
	 * Written at the top level of every message MessageProtocol builds, next to category, type and
	 * timestamp.
	 */
	public static final String RTU_ID = "rtuId";

	public static final String MEASUREMENT_INTERVAL = "measurementInterval";

	public static final String MEASUREMENT_TYPES = "measurementTypes";

	// Authentifizierung
	public static final String AUTHENTICATION = "AUTHENTICATION";

	/**
	 * Value of TYPE that goes with CATEGORY AUTHENTICATION.
	 */
	public static final String AUTHENTICATION_REQUEST = "AUTHENTICATION_REQUEST";

	/**
	 * These two keys sit inside the payload object of an authentication request.
	 */
	public static final String P_USERNAME = "username";

	public static final String P_PASSWORD = "password";

	// Registrierung
	public static final String REGISTRATION = "REGISTRATION";

	/**
	 * Values of TYPE that go with CATEGORY REGISTRATION.
	 */
	public static final String REGISTRATION_REQUEST = "REGISTRATION_REQUEST";

	public static final String REGISTRATION_RESPONSE = "REGISTRATION_RESPONSE";

	public static final String REGISTRATION_STATUS = "REGISTRATION_STATUS";

	// daten------------------------------------------------------------

	public static final String deviceId = "deviceId";

	/**
	 * These data keys use snake_case, unlike the camelCase protocol keys above.
	 */
	public static final String timestampStartInterval = "timestamp_start";

	public static final String timestampEndInterval = "timestamp_end";

	public static final String timestampCreated = "timestamp_created";

	public static final String payload = "payload";

	public static final String l1 = "l1";

	public static final String l2 = "l2";

	public static final String l3 = "l3";

	public static final String measurementType = "measurementType";

	// possible values measurementType
	public static final String measurementVoltage = "MEASUREMENT_VOLTAGE";

	public static final String measurementCurrent = "MEASUREMENT_CURRENT";

	public static final String measurementActiveEnergy = "MEASUREMENT_ACTIVEENERGY";

	public static final String measurementReactiveEnergy = "MEASUREMENT_REACTIVEENERGY";

	// possible values measurementType ends

	// measurement type voltage
	public static final String v1avg = "v1avg";

	/**
	 * Voltage keys: phase number, then avg, min or max.
	 */
	public static final String v1min = "v1min";

	public static final String v1max = "v1max";

	public static final String v2avg = "v2avg";

	public static final String v2min = "v2min";

	public static final String v2max = "v2max";

	public static final String v3avg = "v3avg";

	public static final String v3min = "v3min";

	public static final String v3max = "v3max";

	// measurement type current
	public static final String i1avg = "i1avg";

	/**
	 * Current keys follow the same phase-then-statistic pattern as the voltage keys.
	 */
	public static final String i1min = "i1min";

	public static final String i1max = "i1max";

	public static final String i2avg = "i2avg";

	public static final String i2min = "i2min";

	public static final String i2max = "i2max";

	public static final String i3avg = "i3avg";

	public static final String i3min = "i3min";

	public static final String i3max = "i3max";

	// measurement type active energy
	public static final String ae1 = "ae1";

	/**
	 * One value per phase, matching the ActiveEnergy fields ae1 to ae3.
	 */
	public static final String ae2 = "ae2";

	public static final String ae3 = "ae3";

	// measurement type reactive energy
	public static final String re1 = "re1";

	public static final String re2 = "re2";

	public static final String re3 = "re3";

}
