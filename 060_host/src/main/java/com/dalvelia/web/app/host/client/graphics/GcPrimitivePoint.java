/*
 * Adds each point from a flat x, y JSON array to the current path as a short horizontal segment,
 * leaving stroking to the caller.
 */
package com.dalvelia.web.app.host.client.graphics;

import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONValue;
import com.dalvelia.web.app.host.client.internal.DelayedPainter;

/**
 * A primitive to handle point graphics.
 *
 */
public class GcPrimitivePoint implements GcPrimitive {

	@Override
	public void prefetch(DelayedPainter dp, JSONValue data) {
	}

	@Override
	public void drawPrimitive(GcStyle.GcDrawMode mode, Context2d gc, JSONValue data,
			int origWidth, int origHeight) {
		
		JSONArray pts = data.isArray();
		
		for (int i = 0; i < pts.size(); i += 2) {

			double x = pts.get(i).isNumber().doubleValue();
			double y = pts.get(i + 1).isNumber().doubleValue();
				
			// A point has no length, so a segment from 0.5 left to 0.5 right of x gives a one-unit
			// dot once stroked.
			gc.moveTo(x - 0.5, y);
			gc.lineTo(x + 0.5, y);
		}
	}
}
