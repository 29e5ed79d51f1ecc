/*
 * Draws an angle measurement from a JSON object: two line segments keyed by prefixes a and b, and,
 * once the angle is ready and the lines are not parallel, their extension lines plus two
 * concentric arcs around the intersection point. Extension lines and arcs use a gray stroke built
 * from key c. That stroke is swapped in and restored around each use, except in shadow mode, where
 * the caller's stroke is kept.
 */
package com.dalvelia.web.app.host.client.graphics;

import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.canvas.dom.client.FillStrokeStyle;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.dalvelia.web.app.host.client.internal.DelayedPainter;

/**
 * A primitive to handle angle-graphics; the intersection point of two lines
 * as well as in an optinal arc depicting the angle.
 *
 */
public class GcPrimitiveAngle implements GcPrimitive {

	@Override
	public void prefetch(DelayedPainter dp, JSONValue data) {
	}

	@Override
	public void drawPrimitive(GcStyle.GcDrawMode mode, Context2d gc, JSONValue data,
			int origWidth, int origHeight) {
		
		JSONObject primitive = data.isObject();
		
		// Closes whatever path the caller left open before this primitive starts its own paths.
		gc.closePath();
		
		// construct color
		
		int extLineGray = (int) primitive.get("c").isNumber().doubleValue();
		// The gray level is repeated into the red, green and blue bytes with full alpha; for
		// example 128 gives 0xFF808080.
		int extLineColor = 0xFF000000 | (extLineGray << 16) | (extLineGray << 8) | extLineGray;
		FillStrokeStyle extLineStyle = GcStyle.getStyle(extLineColor);
		
		// obtain state
		
		boolean isReady = primitive.get("r").isBoolean().booleanValue();
		boolean isParallel = primitive.get("p").isBoolean().booleanValue();
		
		// draw lines and their extension lines
		
		drawSide(mode, gc, primitive, "a", isReady, isParallel, extLineStyle);
		drawSide(mode, gc, primitive, "b", isReady, isParallel, extLineStyle);
			
		// draw angle arcs
		
		if (isReady && ! isParallel) {
			
			double intersectPtX = primitive.get("ix").isNumber().doubleValue();
			double intersectPtY = primitive.get("iy").isNumber().doubleValue();
			double arcRadiusInner = primitive.get("ri").isNumber().doubleValue();
			double arcRadiusOuter = primitive.get("ro").isNumber().doubleValue();
			// Angles arrive in degrees and are negated while being turned into radians, which
			// flips their direction on the canvas.
			double arcStartAngle = - Math.toRadians(primitive.get("as").isNumber().doubleValue());
			double arcDeltaAngle = - Math.toRadians(primitive.get("ad").isNumber().doubleValue());
			
			// A negative sweep is turned round so the arc runs from the smaller to the larger
			// angle; as 30 and ad 60 give start -0.52 and delta -1.05 rad, which becomes start
			// -1.57 and delta 1.05.
			if (arcDeltaAngle < 0) {
				
				arcStartAngle += arcDeltaAngle;
				arcDeltaAngle = - arcDeltaAngle;
			}
			
			double arcEndAngle = arcStartAngle + arcDeltaAngle;
			
			FillStrokeStyle oldStyle = null;
			
			if (mode != GcStyle.GcDrawMode.Shadow) {
			
				oldStyle = gc.getStrokeStyle();
				gc.setStrokeStyle(extLineStyle);
			}
			
			// Each arc gets its own path so the two radii are stroked without a connecting line
			// between them.
			gc.beginPath();
			
			gc.arc(intersectPtX, intersectPtY, arcRadiusInner, arcStartAngle, arcEndAngle);
			gc.stroke();
			gc.beginPath();

			gc.arc(intersectPtX, intersectPtY, arcRadiusOuter, arcStartAngle, arcEndAngle);
			gc.stroke();
			
			if (mode != GcStyle.GcDrawMode.Shadow) {
				
				gc.setStrokeStyle(oldStyle);
			}
		}
		
		// Leaves a fresh empty path so a later stroke or fill by the caller does not repeat these
		// lines.
		gc.beginPath();		
	}

	/**
	 * Draws one side: the segment from prefix 1x/1y to 2x/2y, preceded by the extension line from
	 * e1 to e2 in the extension style when the angle is ready and not parallel. The extension keys
	 * are read only in that case.
	 */
	private void drawSide(GcStyle.GcDrawMode mode, Context2d gc, JSONObject primitive, String prefix, boolean isReady, boolean isParallel, FillStrokeStyle extLineStyle) {
		
		double x1 = primitive.get(prefix + "1x").isNumber().doubleValue();
		double y1 = primitive.get(prefix + "1y").isNumber().doubleValue();
		double x2 = primitive.get(prefix + "2x").isNumber().doubleValue();
		double y2 = primitive.get(prefix + "2y").isNumber().doubleValue();
		
		if (isReady && ! isParallel) {
			
			double ex1 = primitive.get(prefix + "e1x").isNumber().doubleValue();
			double ey1 = primitive.get(prefix + "e1y").isNumber().doubleValue();
			double ex2 = primitive.get(prefix + "e2x").isNumber().doubleValue();
			double ey2 = primitive.get(prefix + "e2y").isNumber().doubleValue();
			
			FillStrokeStyle oldStyle = null;
			
			if (mode != GcStyle.GcDrawMode.Shadow) {
			
				oldStyle = gc.getStrokeStyle();
				gc.setStrokeStyle(extLineStyle);
			}
			
			gc.beginPath();
			gc.moveTo(ex1, ey1);
			gc.lineTo(ex2, ey2);
			gc.stroke();
			
			if (mode != GcStyle.GcDrawMode.Shadow) {
				
				gc.setStrokeStyle(oldStyle);
			}			
		}
	
		// The segment itself is drawn last, over its extension line, in the caller's stroke.
		gc.beginPath();
		gc.moveTo(x1, y1);
		gc.lineTo(x2, y2);
		gc.stroke();		
	}
}
