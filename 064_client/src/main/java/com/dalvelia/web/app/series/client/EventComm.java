/*
 * Connects this plug-in to the shared event manager through static state. connect registers one
 * handler for four topics, and the handler either sends requests or passes JSON payloads to the
 * registered series listeners. setChannel must run before connect and before any send method,
 * because every topic and destination string includes chan at the moment it is built. The listener
 * list is static and shared, and each notification walks it in registration order.
 */
package com.dalvelia.web.app.series.client;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.dalvelia.web.lib.event.client.EventDiscardInfo;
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
 * Handles event exchange with components outside of this plug-in.
 */
public class EventComm {
	protected static String sId;
	protected static String chan;
	protected static IEventHandler eHan;
	
	// ========================================================================
	
	public static void setID(String sId) {
		EventComm.sId = sId;
	}
	
	public static void setChannel(String chan) {
		EventComm.chan = chan;
	}
	
	public static void connect() {
		// The handler instance is stored in eHan so that disconnect can unregister the same
		// object. PresetHandler does the dispatch, and SaveEventHandler wraps it.
		EventManager.getInstance().register(eHan = new SaveEventHandler(new PresetHandler()),
				new String[] {
				"ch." + chan + ".hp.notify",
				"ch." + chan + ".data.lightweight",
				"ch." + chan + ".headless.tokens",
				"ch." + chan + ".tracker.series.notify"});
	}
	
	public static void disconnect() {
		// eHan is still null here if connect never ran, and it is passed on as it is.
		EventManager.getInstance().unregister(eHan);
		EventManager.getInstance().unregister();
	}

	public static void sendCollectHPs() {
		IEvent event = EventManager.getInstance().createEvent("collectHps");
		event.setDestination("ch." + chan + ".hp.handler");
		event.sendAsync();
	}
	
	public static void sendStartTokenGenerationEvent() {
		IEvent select = EventManager.getInstance().createEvent("headless.tokens.series.start");
		select.setDestination("ch." + chan + ".headless.handler");
		select.sendAsync();
	}

	/**
	 * Builds a query-style payload, leaving out the ser part when ser is null. For example, sty
	 * "1", ser null and hp "x" give "sty=1&hp=x", while ser "2" gives "sty=1&ser=2&hp=x".
	 */
	public static void sendShowHP(String sty, String ser, String hp) {
		String serPart = ser != null ? ("&ser=" + ser) : "";
		String load = "sty=" + sty + serPart + "&hp=" + hp;
		IEvent event = EventManager.getInstance().createEvent("showData");
		event.setPayload( new JSONString(load) );
		event.setDestination("ch." + chan + ".data.handler");
		event.setDiscardInfo(EventDiscardInfo.Progress);
		event.sendAsync();
	}

	// ========================================================================
	// Listener handling
	
	protected static List<ISeriesAvailableHandler> handlers = new ArrayList<ISeriesAvailableHandler>();
	
	public static void registerSeriesHandler(ISeriesAvailableHandler handler) {
		handlers.add(handler);
	}
	public static void unregisterSeriesHandler(ISeriesAvailableHandler handler) {
		handlers.remove(handler);
	}
	
	public static void notifySeriesAvailable(JSONObject tree) {
		// The loop reads size on every pass, so a listener that registers another listener during
		// the loop also gets this notification.
		for(int i=0; i<handlers.size(); i++) {
			handlers.get(i).notifySeriesAvailable(tree);
		}
	}
	
	public static void notifyPreviewAvailable(JSONObject prev) {
		// SeriesListPanel reads serUid without checking for it, so a preview without that key is
		// dropped here before it reaches any listener.
		if (!prev.containsKey("serUid"))
			return;
		
		for(int i=0; i<handlers.size(); i++) {
			handlers.get(i).notifyPreviewAvailable(prev);
		}
	}

	public static void notifySeriesSelected(JSONObject ser) {
		for(int i=0; i<handlers.size(); i++) {
			handlers.get(i).notifySeriesSelected(ser);
		}
	}

	// ========================================================================
	// Event handler
	
	protected static class PresetHandler extends EventHandler {

		@Override
		public void handleEvent(IEvent event, IUndoInfo undoInfo, IResultInfo resultInfo) {
			// One "lightweight" event sends two requests, collectHps and then token generation.
			// Event ids that match no branch are ignored.
			if ("lightweight".equals( event.getEventId() )) {
				sendCollectHPs();
				sendStartTokenGenerationEvent();
			}
			else if ("collectedHPs".equals( event.getEventId() )) {
				// The payload is cast directly, so a payload that is not a JSONObject throws
				// ClassCastException here.
				notifySeriesAvailable((JSONObject) event.getPayload());
			}
			else if ("headless.tokens.preview".equals( event.getEventId() )) {
				notifyPreviewAvailable((JSONObject) event.getPayload());
			}
			else if ("action.series.select".equals( event.getEventId() )) {
				notifySeriesSelected((JSONObject) event.getPayload());
			}
		}

		/**
		 * Undo does nothing because every handled event only sends requests or notifies listeners.
		 */
		@Override
		public void handleUndoEvent(IEvent event, IUndoInfo undoInfo, IResultInfo resultInfo) {
		}

	}
}
