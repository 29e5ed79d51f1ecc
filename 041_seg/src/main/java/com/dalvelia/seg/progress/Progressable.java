/*
 * Reports task progress as a tree of weighted fractions and sends it as asynchronous info.progress
 * events. A call to progress on a node passes control up through each parent to the root. The root
 * computes the weighted mean over its subtree and sends it to the destination read from the
 * payload key of its configuration.
 */
package com.dalvelia.seg.progress;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Progressable {
	protected static final int eventInfoProgress = EventManager.getEventId("info.progress");
	protected static final long MinUpdateIntervall = 1000;

	protected String dest;
	protected String name;
	/**
	 * Stays -1 until the root first sends, so the first update goes out whatever the interval.
	 */
	protected long lastUpdate = -1;
	
	public Progressable(JSONObject destObj, String name) {
		dest = destObj.getString("payload");
		this.name = name;
	}

	protected void update() {
		// sub progressables report through the root, which owns the destination
		if (parent != null) {
			parent.update();
			return;
		}
		long now = System.currentTimeMillis();
		double fra = computeFrac();
		if (lastUpdate != -1) {
			// After a first send, a fraction of exactly 1.0 sends a null payload at once and
			// leaves lastUpdate unchanged.
			if (fra == 1.0) {
				update(null);
				return;
			}
			if (now - lastUpdate < MinUpdateIntervall) {
				return;
			}
		}
		lastUpdate = now;
		JSONObject info = new JSONObject();
		info.put(name, fra);
		update(info);
	}

	protected void update(JSONObject info) {
		IEvent mskUpdate = EventManager.getInstance().createEvent(eventInfoProgress);
		mskUpdate.setPayload(info);
		mskUpdate.setDestination(null, dest);
		mskUpdate.sendAsync();
	}
	
	/**
	 * A leaf returns its own frac, and an inner node returns the weighted mean of its children.
	 * For example, weights 1 and 3 at 1.0 and 0.2 give 1.6 / 4 = 0.4.
	 */
	protected double computeFrac() {
		if (children != null) {
			double fSum = 0.0;
			double wSum = 0.0;
			for (int i = 0; i < children.size(); ++i) {
				Progressable child = children.get(i);
				double f = child.computeFrac();
				double w = child.weight;
				fSum += f * w;
				wSum += w;
			}
			return fSum / wSum;
		} else {
			return frac;
		}
	}
	
	protected double weight = 1.0;
	protected double frac = 0.0;
	protected Progressable parent;
	protected List<Progressable> children;
	private Progressable(Progressable parent, double weight) {
		this.parent = parent;
		this.weight = weight;
	}

	public Progressable createSub(double weight) {
		Progressable prg = new Progressable(this, weight);
		if (children == null) {
			children = new ArrayList<Progressable>();
		}
		children.add(prg);
		return prg;
	}

	public void progress(double frac) {
		this.frac = frac;
		update();
	}
}
