package com.dalvelia.web.slave.client.internal;

import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;

/**
 * Zoom mode implementation.
 *
 */
public class ModeZoom extends Mode {
	protected int step = 0;
	protected int inc = 0;

	/**
	 * Mode constructor.
	 * 
	 * @param host Hostname in URL (e.g. 'http://localhost:8888').
	 * @param sId Session ID.
	 */
	public ModeZoom(String host, String sId) {
		super(host, sId);
	}

	@Override
	public String nextEvent() {
		String discard = "Progress";
		
		// inc is 0 only before the first event, so exactly one event is marked "Start"; after that
		// inc is always 1 or -1.
		if (inc == 0) {
			discard = "Start";
			inc = -1;
		}

		JSONObject pl = new JSONObject();

		// oscillate the drag value between 0 and about -100
		step += inc;
		// Turns at -101: the sequence runs -1, -2, ..., -101, then -100, ..., 0, then -1 again.
		if (step < -100) {
			inc = 1;
		}
		// Reaching 0 on the way up flips back down, so step never goes above 0.
		if (step >= 0) {
			inc = -1;
		}
		
		pl.put("xDrag", new JSONNumber(0));
		pl.put("yDrag", new JSONNumber(step));
		// Both positions are 256.
		pl.put("xPos", new JSONNumber(512/2));
		pl.put("yPos", new JSONNumber(512/2));
		
		return "&eId=action.img.zoom.mousectr"
			+ "&eDest=ch.0.ui.ds.1.front"
			+ "&eDiscard=" + discard
			+ "&timestamp=true"
			+ "&isJson=true"
			+ "&ePayload=" + pl.toString();
	}
}
