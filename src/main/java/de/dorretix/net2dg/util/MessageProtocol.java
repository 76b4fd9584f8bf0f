/*
 * Builds the JSON messages for the dg: an authentication request and a registration response. Each
 * static method fills a top-level object with category, type, rtuId and a timestamp, then nests a
 * payload object under PAYLOAD. Neither method keeps state, so calls can come in any order.
 */
package de.dorretix.net2dg.util;

import java.util.Calendar;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

// klasse unterstuetzt vorbereitung des json msg formats fuer de kommunikation
public class MessageProtocol {

	public static JSONObject createAuthenticationRequestMessage(String rtuId) {
		JSONObject jo = new JSONObject();
		JSONObject payload = new JSONObject();

		jo.put(Dictionary.CATEGORY, Dictionary.AUTHENTICATION);
		jo.put(Dictionary.TYPE, Dictionary.AUTHENTICATION_REQUEST);
		jo.put(Dictionary.RTU_ID, rtuId);
		// Formats the current instant with the shared Dictionary pattern, so the timestamp carries
		// a numeric offset for the default time zone.
		jo.put(Dictionary.TIMESTAMP, Dictionary.dfTime.format(Calendar.getInstance().getTime()));

		payload.put(Dictionary.P_USERNAME, "username");
		payload.put(Dictionary.P_PASSWORD, "password");
		jo.put(Dictionary.PAYLOAD, payload);

		return jo;
	}

	//respond to the dg with measurement intervals
	public static JSONObject createRegistrationResponseMessage(String rtuId, int interval) {
		JSONObject jo = new JSONObject();
		JSONObject payload = new JSONObject();
		JSONArray measures = new JSONArray();
		// Fill JSON Object
		jo.put(Dictionary.CATEGORY, Dictionary.REGISTRATION);
		jo.put(Dictionary.TYPE, Dictionary.REGISTRATION_RESPONSE);
		jo.put(Dictionary.RTU_ID, rtuId);
		jo.put(Dictionary.TIMESTAMP, Dictionary.dfTime.format(Calendar.getInstance().getTime()));

		payload.put(Dictionary.MEASUREMENT_INTERVAL, interval);

		// Names are string literals, so renaming the v or i keys in Dictionary leaves this list
		// unchanged; insertion order is the JSON array order.
		measures.add("v1avg");
		measures.add("v1min");
		measures.add("v1max");
		measures.add("v2avg");
		measures.add("v2min");
		measures.add("v2max");
		measures.add("v3avg");
		measures.add("v3min");
		measures.add("v3max");
		measures.add("i1avg");
		measures.add("i1min");
		measures.add("i1max");
		measures.add("i2avg");
		measures.add("i2min");
		measures.add("i2max");
		measures.add("i3avg");
		measures.add("i3min");
		measures.add("i3max");
		// Energy entries use spelled-out per-phase names, not the ae or re keys.
		measures.add("active energy L1");
		measures.add("active energy L2");
		measures.add("active energy L3");
		measures.add("reactive energy L1");
		measures.add("reactive energy L2");
		measures.add("reactive energy L3");

		payload.put(Dictionary.MEASUREMENT_TYPES, measures);
		jo.put(Dictionary.PAYLOAD, payload);

		return jo;
	}
}
