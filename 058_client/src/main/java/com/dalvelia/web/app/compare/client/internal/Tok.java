/*
 * Holds the identifying and descriptive fields of one token and turns them into a GWT JSONObject.
 * update merges new values into the fields, skipping nulls and sentinel numbers so that a partial
 * update keeps earlier data. toJSON passes the current fields through the static createJson, so
 * both share one JSON layout. createKey builds a string key from a uid and an optional fraNr.
 */
package com.dalvelia.web.app.compare.client.internal;

import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;

public class Tok {

	//-------------------------------------------------------------------------
	// Static 
	//-------------------------------------------------------------------------
	
	public static String createKey(final String iUid, 
			final int fraNr) {
		// A negative fraNr means there is no fraNr, so the key is the uid alone: createKey("u", 2)
		// gives "u_2", and createKey("u", -1) gives "u".
		return fraNr >= 0 ? iUid+"_"+fraNr : iUid;
	}
	
	public static JSONObject createJson(final String stUid, 
			final String seUid, 
			final String inUid, 
			final int fraNr, 
			final String isKey, 
			final int dspNr,
			final String title, 
			final String descr, 
			final String date,
			final long order,
			final String addon) {
		// The three uids and the three numbers are always written, but the five text fields are
		// written only when non-null, so readers must treat those keys as optional; the date goes
		// under the key dateS.
		final JSONObject info = new JSONObject();
		info.put("stUid", new JSONString(stUid));
		info.put("seUid", new JSONString(seUid));
		info.put("inUid", new JSONString(inUid));
		info.put("fraNr", new JSONNumber(fraNr));
		info.put("dspNr", new JSONNumber(dspNr));
		// The long is stored as a double, so orders above 2^53 lose precision.
		info.put("order", new JSONNumber((double)order));
		if (title != null)
			info.put("title", new JSONString(title));
		if (descr != null)
			info.put("descr", new JSONString(descr));
		if (addon != null)
			info.put("addon", new JSONString(addon));
		if (date != null)
			info.put("dateS", new JSONString(date));
		if (isKey != null)
			info.put("isKey", new JSONString(isKey));
		return info;
	} 
	
	//-------------------------------------------------------------------------
	// Members 
	//-------------------------------------------------------------------------

	protected String stUid;
	protected String seUid;
	protected String inUid;
	/**
	 * fraNr and dspNr stay at -1 until update sets them.
	 */
	protected int fraNr = -1;
	protected String isKey;
	protected int dspNr = -1;
	protected String title;
	protected String descr;
	protected String dateS;
	protected long order;
	protected String addon;

	//-------------------------------------------------------------------------
	// Publics 
	//-------------------------------------------------------------------------
	


	public void update(final String stUid, 
			final String seUid, 
			final String inUid, 
			final int fraNr, 
			final String isKey, 
			final int dspNr,
			final String title, 
			final String descr, 
			final String dateS,
			final long order,
			final String addon) {
		// Each field changes only when its argument carries a value; null strings, a negative
		// fraNr or order, and a dspNr of 0 leave the old value in place.
		if (stUid != null)
			this.stUid = stUid;
		if (seUid != null)
			this.seUid = seUid;
		if (inUid != null)
			this.inUid = inUid;
		if (fraNr >= 0)
			this.fraNr = fraNr;
		if (isKey != null)
			this.isKey = isKey;
		if (dspNr != 0)
			this.dspNr = dspNr;
		if (title != null)
			this.title = title;
		if (descr != null)
			this.descr = descr;
		if (dateS != null)
			this.dateS = dateS;
		if (order >= 0)
			this.order = order;
		if (addon != null)
			this.addon = addon;
	}
	
	public int getDisplaySetNr() {
		return dspNr;
	}
	
	public long getOrder() {
		return order; 
	}
	
	public JSONObject toJSON() {
		return createJson(stUid, seUid, inUid, fraNr, isKey, dspNr, title, descr, dateS, order, addon);
	}

	//-------------------------------------------------------------------------
}
