/*
 * Builds a polyline on the current canvas path from a flat JSON array x0, y0, x1, y1 and so on,
 * without stroking it.
 */
package com.dalvelia.web.app.host.client.graphics;

import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONValue;
import com.dalvelia.web.app.host.client.internal.DelayedPainter;

/**
 * A primitive to handle line graphics.
 *
 */
public class GcPrimitiveLine implements GcPrimitive {

	@Override
	public void prefetch(DelayedPainter dp, JSONValue data) {
	}

	private static final double get(JSONArray pts, int index) {
		
		return pts.get(index).isNumber().doubleValue();
	}
	
	@Override
	public void drawPrimitive(GcStyle.GcDrawMode mode, Context2d gc, JSONValue data,
			int origWidth, int origHeight) {

		JSONArray pts = data.isArray();
		
		// Fewer than four numbers cannot form a segment, so nothing is added.
		if (pts.size() < 4) {
		
			return;
		}
		
		gc.moveTo(get(pts, 0), get(pts, 1));
		
		// Reads one x, y pair per step; [0,0,10,0,10,10] moves to (0,0), then draws to (10,0) and
		// (10,10).
		for (int i = 2; i < pts.size(); i += 2) {
			
			gc.lineTo(get(pts, i), get(pts, i + 1));				
		}
	}
}
