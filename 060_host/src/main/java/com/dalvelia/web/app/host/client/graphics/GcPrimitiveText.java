/*
 * Paints one line of text, or several when the data is an array of text objects, through
 * MarkupDrawing.paint. Each object holds the text under t, a position under p and an optional fill
 * color under f.
 */
package com.dalvelia.web.app.host.client.graphics;

import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.canvas.dom.client.FillStrokeStyle;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;
import com.dalvelia.web.app.host.client.internal.DelayedPainter;
import com.dalvelia.web.app.host.client.ovl.markup.MarkupDrawing;

/**
 * A primitive to handle text graphics.
 *
 */
public class GcPrimitiveText implements GcPrimitive {

	@Override
	public void prefetch(DelayedPainter dp, JSONValue data) {
	}

	@Override
	public void drawPrimitive(GcStyle.GcDrawMode mode, Context2d gc, JSONValue data,
			int origWidth, int origHeight) {

		JSONObject obj = data.isObject();
		
		// Data that is not an object is read as an array, and each entry is drawn with its index
		// as the line number.
		if (obj == null) {
			
			// Multi-line text; all encapsulated into a single primitive
			
			JSONArray arr = data.isArray();
			JSONObject m;
			
			for (int i = 0; i < arr.size(); ++i) {
				
				m = arr.get(i).isObject();
				draw(gc, m, i);
			}
		}
		else {
			
			// Single line text
			
			draw(gc, obj, 0);
		}
	}

	protected void draw(Context2d gc, JSONObject obj, int i) {

		JSONString txt = obj.get("t").isString();
		JSONArray pos = obj.get("p").isArray();
		
		FillStrokeStyle fill;
		
		// Without f, the shared foreground style is used.
		if (obj.containsKey("f")) {
			
			// given color shall be used
			
			fill = GcStyle.getStyle((int) obj.get("f").isNumber().doubleValue());
		}
		else {
			
			// default foreground style shall be used
			
			fill = GcStyle.Foreground;
		}

		String t = txt.stringValue();
		int x = (int) pos.get(0).isNumber().doubleValue();
		// Lines step down 16 pixels each, and even the first is offset once; three lines at y 100
		// land at 116, 132 and 148.
		int y = (int) pos.get(1).isNumber().doubleValue()
				+ (16 * (i + 1));
		
		MarkupDrawing.paint(gc, t, x, y, false, fill);		
	}
}
