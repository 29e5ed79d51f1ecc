/*
 * Attaches applicable hanging protocols to series and study entries. For each entry it looks up
 * the entry's uid in applicableHPs and, when found, stores an hps array with each protocol's name,
 * description, 3D flag, optional preview and a load URL built from prefix and the entry.
 */
package com.dalvelia.uploader.internal.upl.tasks;

import org.json.JSONArray;
import org.json.JSONObject;

public class HangingUtil {

	/**
	 * Changes the given series objects in place and returns the same array, including series that
	 * have no protocols.
	 */
	public JSONArray mergeSeries(JSONArray sers, JSONObject applicableHPs, String uid, String prefix) {
		for (int s = 0; s < sers.length(); s++) {
			JSONObject ser = sers.getJSONObject(s);
			String styUid = ser.getString("sty");
			String serUid = ser.getString("uid");
			String serUrl = prefix + "/cmd/control?show=pg&sty=" + styUid + "&ser=" + serUid + "&sId=" + uid;
			collectHPs(applicableHPs, serUid, serUrl, ser);
		}
		return sers;
	}

	/**
	 * Returns a new array that holds only the studies with an entry in applicableHPs.
	 */
	public JSONArray mergeStudies(JSONArray stys, JSONObject applicableHPs, String uid, String prefix) {
		JSONArray merged = new JSONArray();
		for (int s = 0; s < stys.length(); s++) {
			JSONObject sty = stys.getJSONObject(s);
			String styUid = sty.getString("sty");
			String styUrl = prefix + "/cmd/control?show=pg&sty=" + styUid + "&sId=" + uid;
			boolean hasHPs = collectHPs(applicableHPs, styUid, styUrl, sty);
			if (hasHPs) merged.put(sty);
		}
		return merged;
	}
	
	protected boolean collectHPs(JSONObject applicableHPs, String key, String loadUrl, JSONObject cont) {
		if (applicableHPs != null) {
			if (applicableHPs.has(key)) {
				JSONArray applicable = applicableHPs.getJSONArray(key);			
				JSONArray hps = new JSONArray();
				for (int j = 0; j < applicable.length(); j++) {
					JSONObject hp = new JSONObject();
					JSONObject ap = applicable.getJSONObject(j);
					String hpName = ap.getString("name");
					String hpDesc = ap.getString("desc");
					boolean has3D = ap.getBoolean("has3D");
					hp.put("name", hpName);
					hp.put("desc", hpDesc);
					hp.put("has3D", has3D);
					// For example, protocol name A on a series URL gives a URL ending in
					// &sId=u&hp=A.
					hp.put("load-url", loadUrl + "&hp=" + hpName);
					if (ap.has("prev")) {
						hp.put("prev", ap.getString("prev"));
					}	
					hps.put(hp);
				}
				cont.put("hps", hps);
				return true;
			} 
		} 
		return false;
	}
}
