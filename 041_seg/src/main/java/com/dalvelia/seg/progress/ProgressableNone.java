/*
 * Progress sink that ignores progress calls and returns detached instances as sub-nodes, so it
 * sends nothing.
 */
package com.dalvelia.seg.progress;

import org.json.JSONObject;

public class ProgressableNone extends Progressable {
	public ProgressableNone() {
		super(new JSONObject().append("payload", null), null);
	}
	
	public Progressable createSub(double weight) {
		return new ProgressableNone();
	}
	
	public void progress(double frac) {
		// ignore
	}
}
