/*
 * Holds shared helpers for building a load URL from UID commands and for dispatching a load event
 * to a channel's data handler. createLoadUrl appends each non-null UID as a parameter. sendLoad
 * creates the event, attaches the payload and sends it either synchronously or asynchronously.
 */
package com.dalvelia.servlets.internal.control;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;

import java.util.Map;

import org.json.JSONObject;

public class LoadEvent {

	
	public static String createLoadUrl(Map<String, String> commands) {

		String loadUrl = commands.get("load");
		String studyUid = commands.get("studyUID");
		String seriesUid = commands.get("seriesUID");
		String insUid = commands.get("objectUID");
		String clsUid = commands.get("cls");
		
		return createLoadUrl(loadUrl, studyUid, seriesUid, insUid, clsUid);

	}
	
	public static String createLoadUrl(String loadUrl, String studyUid, String seriesUid, String insUid, String clsUid) {
		
		// create the $load string
		if (studyUid != null) loadUrl += "&sty=" + studyUid;
		if (seriesUid != null) loadUrl += "&ser=" + seriesUid;
		if (insUid != null) loadUrl += "&ins=" + insUid;
		if (clsUid != null) loadUrl += "&cls=" + clsUid;

		return loadUrl;
	}
	
	
	public static JSONObject sendLoad(EventManager man, 
									  int eventId, 
									  final String chan,
									  Object pl,
									  Map<String,String> commands) {

		// A reply is awaited only when the "ret" command is exactly "true".
		boolean doReplyRequired = commands.containsKey("ret") && "true".equals(commands.get("ret")); 
		return sendLoad(man, eventId, chan, pl, doReplyRequired);
	}

	public static JSONObject sendLoad(EventManager man, 
									  int eventId, 
									  final String chan,
									  Object pl,
									  boolean ret) {
		IEvent e = man.createEvent(eventId);
		e.setPayload(pl);
		e.setDestination(null, "ch."+chan+".data.handler");
	
		// in case the calls requires reply... block the thread
		if (ret) {
			return (JSONObject) e.sendSync().get("lrqh");
		} else {
			e.sendAsync();
			return null;
		}
	}
	
}
