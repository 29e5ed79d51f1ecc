package com.dalvelia.renderer;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;

import org.json.JSONObject;

/**
 * Shows warnings through the warning markups of the markup handler: those of a display set
 * ("Markup.Warnings") and those of the whole channel ("Markup.GlobalWarnings").
 */
public class Warning {

	protected static final int eventAccessMarkup = EventManager.getEventId("accessMarkup");

	/** markup ids the client uses for the warnings */
	protected static final int IdWarnings = 3;
	protected static final int IdGlobalWarnings = 6;

	public static void showWarning(String chan, int dsNr, String type, String msg, JSONObject action) {
		send("Markup.Warnings", dsNr, "ch." + chan + ".ds." + dsNr + ".markup", IdWarnings, "add",
				warning(type, msg, action));
	}

	/**
	 * @param hide the warning disappears when clicked
	 */
	public static void showWarning(String chan, int dsNr, String type, String msg, JSONObject action, boolean hide) {
		send("Markup.Warnings", dsNr, "ch." + chan + ".ds." + dsNr + ".markup", IdWarnings, "add",
				warning(type, msg, action).put("hi", hide));
	}

	/**
	 * @param scope display set number or frame of reference the warning is shown for
	 */
	public static void showWarning(String chan, String scope, String type, String msg, JSONObject action) {
		send("Markup.Warnings", -1, "ch." + chan + ".ds." + scope + ".markup", IdWarnings, "add",
				warning(type, msg, action));
	}

	public static void showGlobalWarning(String chan, String type) {
		JSONObject obj = new JSONObject();
		obj.put("id", type);
		obj.put("chan", chan);
		obj.put("msg", "@" + type);
		send("Markup.GlobalWarnings", -1, "globalmarkup.ch." + chan, IdGlobalWarnings, "add", obj);
	}

	public static void hideGlobalWarning(String chan, String type) {
		JSONObject obj = new JSONObject();
		obj.put("id", type);
		send("Markup.GlobalWarnings", -1, "globalmarkup.ch." + chan, IdGlobalWarnings, "remove", obj);
	}

	protected static JSONObject warning(String type, String msg, JSONObject action) {
		JSONObject obj = new JSONObject();
		obj.put("id", type);
		obj.put("ic", "warn.png");
		obj.put("if", msg);
		if (action != null) {
			obj.put("ac", action);
		}
		return obj;
	}

	protected static void send(String markup, int dsNr, String scopePath, int id, String act, JSONObject obj) {
		JSONObject cont = new JSONObject();
		cont.put("act", act);
		cont.put("obj", obj);
		IEvent e = EventManager.getInstance().createEvent(eventAccessMarkup);
		e.setPayload(new Object[] { markup, dsNr, null, scopePath, id, cont });
		e.setDestination(null, "markup.handler");
		e.sendAsync();
	}
}
