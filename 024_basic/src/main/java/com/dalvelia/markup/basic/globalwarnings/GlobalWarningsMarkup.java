/*
 * Keeps the global warnings for one scope, driven by JSON payloads whose "act" is add, remove or
 * action. Each change bumps a ticket and rebuilds a cached JSON array, and a removal also sends an
 * async event. The visual later writes that array and ticket into the content's overlay list
 * through getState. Shared lists are guarded by warningsSync, and warnings call back into
 * removeWarning when an action is invoked on them.
 */
package com.dalvelia.markup.basic.globalwarnings;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.markup.markups.IMarkupVisual;
import com.dalvelia.markup.markups.Markup;
import com.dalvelia.markup.markups.MarkupType;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.util.ArrayList;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalWarningsMarkup extends Markup {

	// Event identifiers
	protected static final int eventDeleteMarkup = EventManager.getEventId("deleteMarkup");
	protected static final int eventMarkupsChanged = EventManager.getEventId("markupsChanged");

	/**
	 * Change counter returned as the meta state ticket and written as globalWarnsState, so readers
	 * can tell when the list changed.
	 */
	private int	ticket = 0;
	private ArrayList<GlobalWarning> warnings;
	/**
	 * Ids that have been removed, kept so that a repeated add of the same id is ignored.
	 */
	private ArrayList<String>	warningsRemoved;
	private JSONArray	warningsJson;
	private Object		warningsSync = new Object();

	public GlobalWarningsMarkup(int uid, String scopePath, JSONObject cont) {
		super(uid);
		this.scopePath = scopePath;
		// The creating payload is handled like any later action, so it must carry an "act" and an
		// "obj".
		action(-1, -1, cont);
	}



	//--------------------------------------------------------------------------
	//
	//
	// Implementing Markup
	//
	//


	@Override
	public MarkupType getMarkupType() {
		return MarkupType.UserInterface;
	}

	@Override
	public String getFrameOfReference() {
		return null;
	}

	@Override
	public IMarkupVisual createVisual(IRenderer renderer, TrafoStack tStackRenderer) {
		return new GlobalWarningsMarkupVisual(this);
	}

	@Override
	public void modify(int idx, Point3d point) {
	}

	@Override
	public int getStatePixTicket() {
		return 0;
	}

	@Override
	public int getStateMetaTicket() {
		return ticket;
	}

	@Override
	public void reCalibrate(Matrix4d pa2da, Matrix4d da2pa) {
		// nothing to do yet
	}

	@Override
	public boolean deleteMarkup() {
		// Reports the markup as deletable only when it holds no warnings and no removed ids.
		return isEmpty();
	}

	private boolean isEmpty() {
		synchronized (warningsSync) {
			return (warnings == null || warnings.size()==0) && (warningsRemoved == null || warningsRemoved.size()==0);
		}
	}

	@Override
	public void action(int xPos, int yPos, JSONObject payload) {
		String action = payload.getString("act");
		if ("add".equals(action)) {
			addWarning(payload.getJSONObject("obj"));
		} else if ("remove".equals(action)) {
			removeWarning(payload.getJSONObject("obj"));
		} else if ("action".equals(action)) {
			invokeAction(payload.getJSONObject("obj"));
		}


	}


	/**
	 * Ignores ids already present or already removed. An add changes the ticket and the JSON but
	 * sends no event.
	 */
	private void addWarning(JSONObject json) {
		String id = json.getString("id");

		synchronized (warningsSync) {
			if (warningsRemoved!=null && warningsRemoved.contains(id)) {
				return;
			}
			if (warnings!=null) {
				int n = warnings.size();
				for (int i=0; i<n; i++) {
					if (warnings.get(i).getId().equals(id)) {
						return;
					}
				}
			} else {
				warnings = new ArrayList<GlobalWarning>();
			}
			warnings.add(new GlobalWarning(this, json));
		}

		handleChanged(false);
	}

	private void removeWarning(JSONObject json) {
		String id = json.getString("id");

		removeWarning(id);
	}

	/**
	 * The id is recorded as removed even when no warning with it exists yet. Emptying the list
	 * sets it to null, so updateJson clears the cached array.
	 */
	public void removeWarning(String id) {
		boolean changed = false;

		synchronized (warningsSync) {
			if (warningsRemoved==null) {
				warningsRemoved = new ArrayList<String>();
			}

			if (!warningsRemoved.contains(id)) {
				warningsRemoved.add(id);
			}

			if (warnings==null) {
				return;
			}
			int n = warnings.size();
			for (int i=0; i<n; i++) {
				GlobalWarning w = warnings.get(i);
				if (w.getId().equals(id)) {
					w = warnings.remove(i);
					w.dispose();
					if (warnings.size()==0) {
						warnings = null;
					}
					changed = true;
					break;
				}
			}
		}

		if (changed) {
			handleChanged(true);
		}
	}

	private void invokeAction(JSONObject json) {
		String id = json.getString("id");
		String chan = json.getString("chan");
		JSONObject action = json.getJSONObject("action");

		invokeAction(chan, id, action);
	}

	/**
	 * The warning is found under the lock, but its action runs after the lock is released; that
	 * action calls back into removeWarning.
	 */
	private void invokeAction(String chan, String id, JSONObject action) {
		GlobalWarning warning = null;
		synchronized (warningsSync) {
			if (warnings==null) {
				return;
			}
			int n = warnings.size();
			for (int i=0; i<n; i++) {
				GlobalWarning w = warnings.get(i);
				if (w.getId().equals(id)) {
					warning = w;
					break;
				}
			}
		}

		if (warning!=null) {
			warning.invokeAction(chan, action);
		}
	}

	private void handleChanged(boolean didRemoveWarning) {
		// The cached JSON is rebuilt before the event goes out, so a reader prompted by the event
		// finds the updated array.
		ticket++;

		updateJson();

		sendNotification(didRemoveWarning);
	}

	private void updateJson() {
		synchronized (warningsSync) {
			if (warnings==null || warnings.size()==0) {
				warningsJson = null;
				return;
			}

			int n = warnings.size();
			// The existing array is reused when its length already equals the list size, with each
			// slot overwritten in place; otherwise a fresh array is built.
			if (warningsJson==null || warningsJson.length()!=n) {
				warningsJson = new JSONArray();
			}
			for (int i=0; i<n; i++) {
				warningsJson.put(i, warnings.get(i).getJson());
			}
		}
	}

	protected void sendNotification(boolean didRemoveWarning) {
		synchronized (warningsSync) {
			if (didRemoveWarning) {
				// isEmpty takes the same lock again, which Java monitors allow from the holding
				// thread.
				if (isEmpty()) {
					IEvent event = EventManager.getInstance().createEvent(eventDeleteMarkup);
					event.setPayload(this);
					event.setDestination(null, "markup.handler");
					event.sendAsync();
				} else {
					IEvent event = EventManager.getInstance().createEvent(eventMarkupsChanged);
					event.setDestination(null, scopePath);
					event.setPersistent(true);
					event.sendAsync();
				}
			}
		}
	}


	/**
	 * Finds or creates the overlay entry of type "globalmarkups" in the content's "ovls" array and
	 * writes the ticket and cached array into it. Nothing is written when there are no warnings.
	 */
	public void getState(JSONObject content) {
		synchronized (warningsSync) {
			if (warningsJson==null) return;

			// get the 'ovls' property of drawing
			JSONArray ovls;
			if (content.has("ovls")) {
				ovls = content.getJSONArray("ovls");
			} else {
				ovls = new JSONArray();
				content.put("ovls", ovls);
			}
			JSONObject globalMarkups = null;
			for (int i=0; i<ovls.length(); i++) {
				JSONObject ovl = ovls.getJSONObject(i);
				if ("globalmarkups".equals(ovl.getString("type"))) {
					globalMarkups = ovl;
					break;
				}
			}
			if (globalMarkups==null) {
				globalMarkups = new JSONObject();
				ovls.put(globalMarkups);
			}
			globalMarkups.put("type", "globalmarkups");
			globalMarkups.put("globalWarnsState", ticket);
			globalMarkups.put("globalWarns", warningsJson);
		}
	}


	protected void log(Object o) {
		System.out.println(getClass().getSimpleName()+"["+scopePath+"]"+": "+o);
	}

}
