package com.dalvelia.web.master.client;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;

/**
 * This interface has to be implemented by all classes that care about incoming
 * performance events. After implementation they have to be registered at the
 * event comm class.
 */
public interface IPerformanceHandler {

	/**
	 * This method is called, upon slave change events, usually at arrival of an observer connect/disconnect.
	 * @param slaves
	 *			   A list of slave struct JSON objects. (Usually only ids and socket strings.)
	 */
	void notifySlavesChanged(JSONArray slaves);
	
	/**
	 * This method is called, upon slave profiling events.
	 * Usually numbers for next panel updates are sent.
	 * @param status
	 *			   A status JSON object. Format may vary.
	 */
	void notifySlavesUpdated(JSONObject status);
	
}
