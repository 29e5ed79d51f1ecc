/*
 * Adds a full circle to the canvas path from a JSON array of x, y and radius, leaving stroking or
 * filling to the caller.
 */
package com.dalvelia.web.app.host.client.graphics;

import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONValue;
import com.dalvelia.web.app.host.client.internal.DelayedPainter;

/**
 * A primitive to handle circle graphics.
 *
 */
public class GcPrimitiveCircle implements GcPrimitive {

	@Override
	public void prefetch(DelayedPainter dp, JSONValue data) {
	}

	@Override
	public void drawPrimitive(GcStyle.GcDrawMode mode, Context2d gc, JSONValue data,
			int origWidth, int origHeight) {
		
		JSONArray arr = data.isArray();
		
		double x = arr.get(0).isNumber().doubleValue();
		double y = arr.get(1).isNumber().doubleValue();
		double r = arr.get(2).isNumber().doubleValue();

		gc.beginPath();

		// A sweep of 0 to 2π gives the whole circle; closePath then joins its end back to its
		// start.
		gc.arc(x, y, r, 0, 2 * Math.PI);
		gc.closePath();
	}
}
