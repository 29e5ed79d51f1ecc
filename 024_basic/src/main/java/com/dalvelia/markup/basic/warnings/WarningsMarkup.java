/*
 * Holds a user-interface markup with a list of warning objects, each keyed by an "id" string, and
 * counts changes to that list in a ticket. Payloads whose "act" is "add" or "remove" edit the
 * list, starting with the payload given at construction. After a removal or a config-skipped add,
 * checkRemoval either asks "markup.handler" to delete the markup once the list is empty or sends a
 * persistent change event to its scope path. WarningsMarkupVisual draws the list.
 */
package com.dalvelia.markup.basic.warnings;

import com.dalvelia.config.ConfigAccess;
import com.dalvelia.config.EmptyConfig;
import com.dalvelia.config.IConfig;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.markup.markups.IMarkupVisual;
import com.dalvelia.markup.markups.Markup;
import com.dalvelia.markup.markups.MarkupType;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.util.Collections;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.json.JSONArray;
import org.json.JSONObject;

public class WarningsMarkup extends Markup {

	/**
	 * Shared by every instance; read from the "warnings" section on the first construction, or an
	 * EmptyConfig when that section is missing.
	 */
	protected static IConfig			cfg;
	protected static final int 			eventDeleteMarkup 	= EventManager.getEventId("deleteMarkup");
	protected static final int 			eventMarkupsChanged = EventManager.getEventId("markupsChanged");
	
	/**
	 * Raised by one on each add or remove that changes the list and reported as the meta state
	 * ticket.
	 */
	protected int ticket = 0;
	protected JSONArray warnings = new JSONArray();
	
	/********************************************************************/

	public WarningsMarkup(int uid, String scopePath, JSONObject cont) {
		super(uid);
		this.scopePath = scopePath;
		if (cfg == null) {									// first creation of this kind
			cfg = ConfigAccess.getConfig().getConfig("warnings");
			if (cfg == null) {
				cfg = new EmptyConfig();
			}
		}
		// The constructor payload takes the same path as later actions, so a new markup starts
		// with at most one warning; if the config disables that warning, a delete event is sent at
		// once.
		action(-1, -1, cont);
	}

	/********************************************************************/
	
	public IMarkupVisual createVisual(IRenderer renderer, TrafoStack tStackRenderer) {
		return new WarningsMarkupVisual(this, tStackRenderer);
	}

	public String getFrameOfReference() {
		return null;
	}

	public void reCalibrate(Matrix4d pa2da, Matrix4d da2pa) {
	}

	/**
	 * Deletable only while no warnings remain.
	 */
	public boolean deleteMarkup() {
		if (warnings.length() == 0) {
			return true;
		}
		return false;
	}

	public MarkupType getMarkupType() {
		return MarkupType.UserInterface;
	}

	public boolean isMandatoryInSecondaryCapture() {
		return true;
	}

	public int getStatePixTicket() {
		return 0;
	}

	public int getStateMetaTicket() {
		return ticket;
	}

	public void action(int xPos, int yPos, JSONObject payload) {
		String act = payload.getString("act");
		JSONObject warn = payload.getJSONObject("obj");
		
		if ("add".equals(act)) {
			String id = warn.getString("id");
			
			// Ids absent from the config are always shown; an id mapped to "false" is dropped, and
			// checkRemoval then deletes an empty markup or announces the unchanged list.
			if (cfg.hasKey(id) && !"true".equals(cfg.getString(id))) {		// only display warnings that are marked "true" in config
				checkRemoval();
				return;
			}

			// A repeated id leaves the list and ticket unchanged and sends no event.
			for (int i=0; i < warnings.length(); i++) {
				if (id.equals(warnings.getJSONObject(i).getString("id")))	// warning with this id already in list
					return;
			}
			
			warnings.put(warn);
			ticket++;
		}
		else if ("remove".equals(act)) {
			int foundIdx = -1;
			String id = warn.getString("id");
			
			synchronized(this) {					// not permit size change while inspecting array
				// Stops at the first matching id; an unknown id returns without touching the
				// ticket or sending an event.
				for (int i=0; i < warnings.length() && foundIdx == -1; i++) {
					if (id.equals(warnings.getJSONObject(i).getString("id"))) {
						foundIdx = i;
					}
				}
				if (foundIdx == -1) {
					return;
				}
				warnings.remove(foundIdx);
				ticket++;
			}
			
			checkRemoval();
		}
	}

	/********************************************************************/
	
	protected void checkRemoval() {
		// An empty list hands this markup to "markup.handler" for deletion; otherwise a persistent
		// change event carrying a one-element list goes to the scope path.
		if (warnings.length() == 0) {
			IEvent createMarkupEvent = EventManager.getInstance().createEvent(eventDeleteMarkup);
			createMarkupEvent.setPayload(this);
			createMarkupEvent.setDestination(null, "markup.handler");
			createMarkupEvent.sendAsync();
		}
		else {
			IEvent event = EventManager.getInstance().createEvent(eventMarkupsChanged);
			event.setPayload(Collections.singletonList(this));
			event.setDestination(null, scopePath);
			event.setPersistent(true);
			event.sendAsync();
			
		}
	}
	
	/**
	 * Returns the live array itself, which the visual reads directly when painting and building
	 * metadata.
	 */
	public JSONArray getWarnings() {
		return warnings;
	}

	@Override
	public void modify(int idx, Point3d point) {}

}
