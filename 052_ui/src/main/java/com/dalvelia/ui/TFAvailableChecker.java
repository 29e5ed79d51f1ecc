/*
 * Lets one thread block until a presets event reports whether more than one entry is available.
 * The checker registers itself at "ch.<chan>.tf.display.presets". When the event arrives, it takes
 * the first "presetsImg" array from the payload's "p" list, stores whether that array has more
 * than one element, and wakes any waiting thread. checkTFAvailable waits up to five times for that
 * flag and then defaults it to true.
 */
package com.dalvelia.ui;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IDiscardControl;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;
import com.dalvelia.event.IEventHandlerProvider;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.event.IUndoInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class TFAvailableChecker implements IEventHandler {
	
	protected static final int eventPresetsAvailable = EventManager.getEventId("presets.available");

	/**
	 * prov is a field initializer, and these run before the constructor body, so prov already
	 * exists when it is registered here.
	 */
	public TFAvailableChecker (String chan) {
		// setup info receiver
		EventManager.getInstance().register(prov, "ch."+chan+".tf.display.presets");
	}
	
	@Override
	public void handleEvent (IEvent event, IUndoInfo undo, IResultInfo result) {
		if (event.getEventId() == eventPresetsAvailable) {
			JSONObject presetCmd = (JSONObject) event.getPayload();
			// The payload must be a JSONObject with a "p" array; getJSONArray throws JSONException
			// if the key is missing.
			handleTFAvailable(presetCmd.getJSONArray("p"));
		}
	}

	@Override
	public void handleUndoEvent (IEvent event, IUndoInfo undo, IResultInfo result) {
	}

	@Override
	public IDiscardControl provideAccessControl () {
		return null;
	}
	
	/**
	 * Tri-state result: null until an answer arrives or the wait times out.
	 */
	protected Boolean tfsAvailable = null;
	protected IEventHandlerProvider<TFAvailableChecker> prov = EventManager.createEventHandlerProvider(this);
	
	protected void handleTFAvailable (JSONArray tfsAvail) {
		JSONArray tfs = findTfs(tfsAvail);
		// A payload with no "presetsImg" array leaves the flag null, so waiters keep waiting.
		if (tfs == null) return;
		
		// Example: two entries give true; one or zero entries give false.
		tfsAvailable = new Boolean(tfs.length() > 1);
		synchronized (this) {
			notify();
		}
	}
	
	protected JSONArray findTfs (JSONArray tfsAvail) {
		if (tfsAvail == null) return null;
		
		// Returns the first entry that holds a "presetsImg" array; entries without one are
		// skipped.
		for (int i = 0; i < tfsAvail.length(); i++) {
			JSONObject presets = tfsAvail.getJSONObject(i);
			if (presets == null) continue;
			JSONArray tfs = presets.optJSONArray("presetsImg");
			if (tfs != null) return tfs;
		}
		return null;
	}
	
	public boolean checkTFAvailable() {
		// Each round waits up to 10 seconds, or less if woken, and then rechecks the flag. After
		// the fifth round with no answer, the flag is forced to true, which gives the 50-second
		// worst case named in the log line. Every Throwable from wait is swallowed.
		int retries = 5;
		while (tfsAvailable == null && retries > 0) {
			synchronized (this) {
				try {
					wait(10000);
				} catch (Throwable ignore) {}
			}
			if (--retries == 0) {
				tfsAvailable = new Boolean(true);
				System.out.println("{"+EventManager.getInstance().getSessionId()+"} Error: TF Check timed out, display TF tab unchecked. Blocked initialization for 50s.");
			}
		}
		// The Boolean is auto-unboxed; by this point it has been set, either by an event or by the
		// timeout.
		return tfsAvailable;
	}

}
