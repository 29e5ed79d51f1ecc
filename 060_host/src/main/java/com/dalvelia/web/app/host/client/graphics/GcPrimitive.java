package com.dalvelia.web.app.host.client.graphics;

import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.json.client.JSONValue;
import com.dalvelia.web.app.host.client.internal.DelayedPainter;

/**
 * A GcPrimitive is an interface representing the set of operations to be
 * supported by a primitive used on a <code>Canvas</code>.
 *
 */
public interface GcPrimitive {

	/**
	 * A primitive may have to prefetch some resources before painting.
	 * Implementers must implement this method accoringly. If prefetch is not
	 * required, keep the implementation empty.
	 */
	public void prefetch(DelayedPainter dp, JSONValue data);
	
	/**
	 * Will draw the given primitive to the <code>Canvas</code>.
	 * The implementer must provide an implementation which defines what is
	 * displayed on the GC when the primitive is handled.
	 * 
	 * @param gc the drawing context <code>Canvas</code>
	 * @param data the data for the primitive
	 */
	public void drawPrimitive(GcStyle.GcDrawMode mode, Context2d gc, JSONValue data, int origWidth, int origHeight);
}
