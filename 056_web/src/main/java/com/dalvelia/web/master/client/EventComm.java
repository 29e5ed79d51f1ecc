package com.dalvelia.web.master.client;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.dalvelia.web.lib.event.client.EventHandler;
import com.dalvelia.web.lib.event.client.EventManager;
import com.dalvelia.web.lib.event.client.IEvent;
import com.dalvelia.web.lib.event.client.IEventHandler;
import com.dalvelia.web.lib.event.client.IResultInfo;
import com.dalvelia.web.lib.event.client.IUndoInfo;
import com.dalvelia.web.lib.event.client.SaveEventHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements the remote observer event flow of the Master web app.
 */
public class EventComm {

	/**
	 * The event handler is called if any (standard wise defined) events occur.
	 * Furthermore, there are perf.* events. Those are forwarded to registered handlers.
	 */
	protected static IEventHandler eHan;
	
	/**
	 * This method registers the event handler at some backend event manager.
	 */
	public static void connect()	{
		// Only "perf.notify" events are subscribed; the SaveEventHandler wraps the PerfHandler,
		// and the wrapper is kept in eHan so disconnect() can unregister that same instance.
		EventManager.getInstance().register(eHan = new SaveEventHandler(new PerfHandler()), new String[]{"perf.notify"});
	}
	
	/**
	 * This method unregisters all event handlers from the backend event manager.
	 */
	public static void disconnect()	{
		// Unregisters the stored wrapper first, then calls the no-argument unregister on the
		// manager.
		EventManager.getInstance().unregister(eHan);
		EventManager.getInstance().unregister();
	}
	
	/**
	 * Sends an event that tells the server, which master is attached.
	 * @param content 
	 */
	public static void sendMasterAttachedEvent(String content) {
		IEvent evt = EventManager.getInstance().createEvent("master.attached");
		evt.setPayload(content);
		evt.setDestination("perf.handler");
		evt.sendAsync();
	}
	
	/**
	 * Sends an event that tells the server, which slave to start with which data set.
	 * @param loadRequest
	 * @param mode
	 * @param id
	 * 			
	 */
	public static void sendStartProfileEvent(String loadRequest, String mode, String id) {
		// The payload always carries "url" and "mod"; "id" is added only when non-null, so a
		// missing id addresses every slave.
		JSONObject obj = new JSONObject();
		obj.put("url", new JSONString(loadRequest));
		obj.put("mod", new JSONString(mode));
		if (id != null) obj.put("id", new JSONString(id));
		
		IEvent evt = EventManager.getInstance().createEvent("profile.start");
		evt.setPayload(obj);
		evt.setDestination("perf.handler");
		evt.sendAsync();
	}
	
	/**
	 * Sends an event that tells the server, that all slaves shall reset their history.
	 */
	public static void sendResetProfileEvent() {
		IEvent evt = EventManager.getInstance().createEvent("profile.reset");
		evt.setDestination("perf.handler");
		evt.sendAsync();
	}
	
	/**
	 * Sends an event that tells the server, which slave shall stop profiling.
	 * @param id
	 * 			
	 */
	public static void sendStopProfileEvent(String id) {
		// With a null id the payload is an empty object, which the stop event uses to mean all
		// slaves.
		JSONObject obj = new JSONObject();
		if (id != null) obj.put("id", new JSONString(id));
		
		IEvent evt = EventManager.getInstance().createEvent("profile.stop");
		evt.setPayload(obj);
		evt.setDestination("perf.handler");
		evt.sendAsync();
	}
	
	/**
	 * Sends an event that tells the server, which slave (all if id is null) shall be disconnected.
	 * @param id
	 * 			
	 */
	public static void sendKillProfileEvent(String id) {
		JSONObject obj = new JSONObject();
		if (id != null) obj.put("id", new JSONString(id));
		
		IEvent evt = EventManager.getInstance().createEvent("profile.kill");
		evt.setPayload(obj);
		evt.setDestination("perf.handler");
		evt.sendAsync();
	}
	
	/**
	 * Handlers are notified in registration order; registering the same handler twice makes it
	 * receive each notification twice.
	 */
	protected static List<IPerformanceHandler> handlers = new ArrayList<IPerformanceHandler>();
	
	/**
	 * Registers a care taker of perf.* events.
	 * @param handler
	 * 			
	 */
	public static void registerPerformanceHandler(IPerformanceHandler handler) {
		handlers.add(handler);
	}

	/**
	 * Unregisters a care taker of perf.* events.
	 * @param handler
	 * 			
	 */
	public static void unregisterPerformanceHandler(IPerformanceHandler handler) {
		handlers.remove(handler);
	}
	
	public static void notifySlavesChanged(JSONArray slaves) {
		// Loops by index over the live list, so a handler that registers another during the
		// callback also has it called in the same pass.
		for (int i=0; i < handlers.size(); i++) handlers.get(i).notifySlavesChanged(slaves);
	}

	public static void notifySlavesUpdated(JSONObject status) {
		for (int i=0; i < handlers.size(); i++) handlers.get(i).notifySlavesUpdated(status);
	}

	/*
	 * The nested event handler is enclosed in a save handler,
	 * then registered in the backend event manager.
	 */
	protected static class PerfHandler extends EventHandler {
		
		protected void slavesChanged(JSONArray slaves) {
			notifySlavesChanged(slaves);
		}

		protected void slavesUpdated(JSONObject status) {
			notifySlavesUpdated(status);
		}
		
		/*
		 * Forwards slave change and slave update events to the registered handlers.
		 * @see com.dalvelia.web.lib.event.client.EventHandler#handleEvent(com.dalvelia.web.lib.event.client.IEvent, com.dalvelia.web.lib.event.client.IUndoInfo, com.dalvelia.web.lib.event.client.IResultInfo)
		 */
		public void handleEvent(IEvent event, IUndoInfo undoInfo, IResultInfo result) {
			// Event ids other than these two are ignored. The payload cast must match the id: an
			// array for "slaves.changed", an object for "slaves.updated", or a ClassCastException
			// is thrown.
			if ("slaves.changed".equals(event.getEventId()))
				slavesChanged((JSONArray) event.getPayload());
			
			else if ("slaves.updated".equals(event.getEventId()))
				slavesUpdated((JSONObject) event.getPayload());
		}
	
		/**
		 * Undo is a no-op because these events only refresh the view.
		 */
		public void handleUndoEvent(IEvent event, IUndoInfo undoInfo, IResultInfo result) {	
		}
	}
}
