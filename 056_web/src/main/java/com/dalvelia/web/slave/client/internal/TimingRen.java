package com.dalvelia.web.slave.client.internal;

import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONString;

/**
 * Timing rendering data storage.
 *
 */
public class TimingRen {
	protected String type;
	protected JSONObject cont;

	protected long sT;
	protected long fT;
	
	/**
	 * Constructor, coming from draw call.
	 * 
	 * @param stRender Start time.
	 * @param fiRender Finish time.
	 * @param renInfo Information about previous call (subparts), e.g.
	 * 		{"sJ":1522932282424, "fJ":1522932285139, "sR":1522932285093, "fR":1522932285093, "sN":1522932285139, "fN":1522932285139, "sC":1522932285139, "fC":1522932285139 }
	 */
	public TimingRen(long stRender, long fiRender, String renInfo) {
		type = "R";
		sT = stRender;
		fT = fiRender;
		
		// A non-object value such as an array leaves cont null, and fillJSON then throws.
		cont = JSONParser.parseStrict(renInfo).isObject();
		fillJSON();
	}
	
	/**
	 * Constructor, coming from load call.
	 * 
	 * @param stLoading Start time.
	 * @param fiLoading Finish time.
	 */
	public TimingRen(long stLoading, long fiLoading) {
		type = "L";
		sT = stLoading;
		fT = fiLoading;
		
		cont = new JSONObject();
		fillJSON();
	}
	
	/**
	 * Writes into the parsed content, so "ty", "sT" and "fT" from the report are overwritten with
	 * the local values.
	 */
	protected void fillJSON() {
		cont.put("ty", new JSONString(type));
		cont.put("sT", new JSONNumber(sT));
		cont.put("fT", new JSONNumber(fT));
	}
	
	/**
	 * JSON storage getter.
	 * 
	 * @return JSON storage object.
	 */
	public JSONObject toJSON() {
		return cont;
	}
	
	/**
	 * @return Java start infos.
	 */
	public long getStJava() {
		if (cont.containsKey("sJ")) {
			// Numbers arrive as doubles and are truncated to long; an entry that is not a number
			// throws here.
			return (long) cont.get("sJ").isNumber().doubleValue();
		}
		// A missing key reads as 0, which the Timing getters treat as unset and show as empty.
		return 0;
	}

	/**
	 * @return Java finish infos.
	 */
	public long getFiJava() {
		if (cont.containsKey("fJ")) {
			return (long) cont.get("fJ").isNumber().doubleValue();
		}
		return 0;
	}

	/**
	 * @return Resampling start infos.
	 */
	public long getStResam() {
		if (cont.containsKey("sR")) {
			return (long) cont.get("sR").isNumber().doubleValue();
		}
		return 0;
	}

	/**
	 * @return Resampling finish infos.
	 */
	public long getFiResam() {
		if (cont.containsKey("fR")) {
			return (long) cont.get("fR").isNumber().doubleValue();
		}
		return 0;
	}

	/**
	 * @return Native draw start infos.
	 */
	public long getStNativ() {
		if (cont.containsKey("sN")) {
			return (long) cont.get("sN").isNumber().doubleValue();
		}
		return 0;
	}

	/**
	 * @return Native draw finish infos.
	 */
	public long getFiNativ() {
		if (cont.containsKey("fN")) {
			return (long) cont.get("fN").isNumber().doubleValue();
		}
		return 0;
	}

	/**
	 * @return Data compression start infos.
	 */
	public long getStCompr() {
		if (cont.containsKey("sC")) {
			return (long) cont.get("sC").isNumber().doubleValue();
		}
		return 0;
	}

	/**
	 * @return Data compression finish infos.
	 */
	public long getFiCompr() {
		if (cont.containsKey("fC")) {
			return (long) cont.get("fC").isNumber().doubleValue();
		}
		return 0;
	}
}
