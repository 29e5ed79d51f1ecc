/*
 * Static messaging hub for a slave page. Slave lifecycle events go out through the EventManager to
 * perf.handler. Performance activation, interaction, load and session-end requests are sent as
 * plain HTTP GETs built from a host and session id. Incoming events arrive once connect registers
 * a handler on the slave's perf channel, and slave.cmd events are passed to every ISlaveHandler in
 * the static list.
 */
package com.dalvelia.web.slave.client;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.dalvelia.web.lib.event.client.EventHandler;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.ICallbackHandler;
import com.dalvelia.web.lib.event.client.IEvent;
import com.dalvelia.web.lib.event.client.IEventHandler;
import com.dalvelia.web.lib.event.client.IResultInfo;
import com.dalvelia.web.lib.event.client.IUndoInfo;
import com.dalvelia.web.lib.event.client.SaveEventHandler;
import com.dalvelia.web.lib.shared.client.log.ConsoleLog;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class EventComm {

	/**
	 * Kept so that disconnect can unregister the same wrapper connect created. A second connect
	 * overwrites it, so only the latest wrapper can be unregistered.
	 */
	protected static IEventHandler eHan;

	public static void connect(String id){
		// Subscribes to the channel perf.slaves.<id>, with PerfHandler wrapped in a
		// SaveEventHandler.
		EventManager.getInstance().register(eHan = new SaveEventHandler(new PerfHandler()), new String[]{"perf.slaves."+id});
	}

	public static void disconnect(){
		EventManager.getInstance().unregister(eHan);
		EventManager.getInstance().unregister();
	}

	public static void sendSlaveAttachedEvent(String content, ICallbackHandler cb){

		IEvent select = EventManager.getInstance().createEvent("slave.attached");
		select.setPayload(content);
		select.setDestination("perf.handler");
		
		// Only the attached event takes a callback; the detached and updated events are sent
		// without one.
		select.sendAsync(cb);
	}

	public static void sendSlaveDetachedEvent(String content){

		IEvent select = EventManager.getInstance().createEvent("slave.detached");
		select.setPayload(content);
		select.setDestination("perf.handler");
		
		select.sendAsync();
	}

	public static void sendSlaveUpdatedEvent(JSONObject content){

		IEvent select = EventManager.getInstance().createEvent("slave.updated");
		select.setPayload(content);
		select.setDestination("perf.handler");
		
		select.sendAsync();
	}

	public static Request sendActivatePerfEvent(String host, String sId, RequestCallback cb){
		
		JSONArray pl = new JSONArray();
		// The payload is the one-element array ["perftrace"]. It has no braces, so escapeJSON
		// leaves it unchanged.
		pl.set(0, new JSONString("perftrace"));
		
		String loadUrl = host + "/va/cmd/event?sId=" + sId + "&eId=createMarkup&eDest=markup.handler&isJson=true&eSend=callback&ePayload=" + escapeJSON(pl.toString());
		
		try {
			// Request the JSON data from the server
			RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, loadUrl);
			
			// Each request method returns the pending Request. If the builder throws, it logs and
			// returns null, so callers must handle null.
			return builder.sendRequest(null, cb);
			
		} catch (RequestException re) {
			ConsoleLog.log(Level.SEVERE, "Exeption loading data: "+re.getMessage());
			return null;
		}
		
	}

	public static Request sendInteractionEvent(String host, String sId, String action, RequestCallback cb){
		
		// action is appended right after eSend=callback with no separator, so it must supply its
		// own leading & and parameter names.
		String loadUrl = host + "/va/cmd/event?sId=" + sId + "&eSend=callback" + escapeJSON(action);
		
		try {
			// Request the JSON data from the server
			RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, loadUrl);
			return builder.sendRequest(null, cb);
			
		} catch (RequestException re) {
			ConsoleLog.log(Level.SEVERE, "Exeption loading data: "+re.getMessage());
			return null;
		}
	}

	/**
	 * Only { and } are percent-encoded, as %7B and %7D. The patterns escape the brace because
	 * replaceAll takes a regex, so {"a":1} becomes %7B"a":1%7D.
	 */
	private static String escapeJSON(String json) {
		json = json.replaceAll("\\{", "%7B");
		json = json.replaceAll("\\}", "%7D");
		return json;
	}

	public static Request sendLoadEvent(String host, String sId, String cont, RequestCallback cb){
		
		// cont goes into the query exactly as given, without escapeJSON.
		String loadUrl = host + "/va/cmd/control?sId="+ sId+ "&load=" + cont + "&eSend=callback";
		
		try {
			// Request the JSON data from the server
			RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, loadUrl);
			return builder.sendRequest(null, cb);
			
		} catch (RequestException re) {
			ConsoleLog.log(Level.SEVERE, "Exeption loading data: "+re.getMessage());
			return null;
		}
		
	}
	
	public static Request sendSessionEndEvent(String host, String sId, RequestCallback cb){
		
		// Sends setSessionTimeout with payload 0 to sessioncontroler for session sId.
		String loadUrl = host + "/va/cmd/event?sId=" + sId + "&eId=setSessionTimeout&eDest=sessioncontroler&eSend=callback&ePayload=0";
		
		try {
			// Request the JSON data from the server
			RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, loadUrl);
			return builder.sendRequest(null, cb);
			
		} catch (RequestException re) {
			ConsoleLog.log(Level.SEVERE, "Exeption loading data: "+re.getMessage());
			return null;
		}
		
	}


	protected static class PerfHandler extends EventHandler {
		
		protected void slaveCommand(JSONObject slaves){
			EventComm.notifySlaveCommand(slaves);
		}

		@Override
		public void handleEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
			// Only slave.cmd events are handled, and their payload must be a JSONObject for the
			// cast to succeed.
			if("slave.cmd".equals(event.getEventId())){
				slaveCommand((JSONObject)event.getPayload());
			}
		}

		@Override
		public void handleUndoEvent(IEvent event, IUndoInfo undo, IResultInfo result) {
			// nothing
		}
		
	}
	
	/**
	 * Shared by all callers. A handler registered twice is notified twice, and each unregister
	 * call removes one occurrence.
	 */
	protected static List<ISlaveHandler> handlers = new ArrayList<ISlaveHandler>();
	
	public static void registerSlaveHandler(ISlaveHandler handler){
		handlers.add(handler);
	}

	public static void unregisterSlaveHandler(ISlaveHandler handler){
		handlers.remove(handler);
	}
	
	public static void notifySlaveCommand(JSONObject command){
		// Handlers are called in registration order.
		for(int i=0; i<handlers.size(); i++){
			handlers.get(i).notifySlaveCommand(command);
		}
	}
	
}
