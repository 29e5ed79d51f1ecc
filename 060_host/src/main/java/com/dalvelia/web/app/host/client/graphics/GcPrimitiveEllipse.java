package com.dalvelia.web.app.host.client.graphics;

import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.dalvelia.web.app.host.client.internal.DelayedPainter;
import com.dalvelia.web.app.host.client.vec.Vector2;

/**
 * A primitive to handle ellipse graphics.
 *
 */
public class GcPrimitiveEllipse implements GcPrimitive {

	@Override
	public void prefetch(DelayedPainter dp, JSONValue data) {
	}

	@Override
	public void drawPrimitive(GcStyle.GcDrawMode mode, Context2d gc, JSONValue data,
			int origWidth, int origHeight) {
		
		JSONObject obj = data.isObject();
		JSONArray ctr = obj.get("c").isArray();
		JSONArray maj = obj.get("p").isArray();
		JSONArray min = obj.get("s").isArray();
		
		double ctrX = ctr.get(0).isNumber().doubleValue();
		double ctrY = ctr.get(1).isNumber().doubleValue();
		double majX = maj.get(0).isNumber().doubleValue();
		double majY = maj.get(1).isNumber().doubleValue();
		double minX = min.get(0).isNumber().doubleValue();
		double minY = min.get(1).isNumber().doubleValue();
		
		// scale factors for the minor and major SVs
		
		double majL = Math.sqrt(majX * majX + majY * majY);
		double minL = Math.sqrt(minX * minX + minY * minY);
		
		// angle of the major axis against the x axis
		
		Vector2 majV = new Vector2(majX, majY);
		Vector2 axis = new Vector2(1, 0);
		double angle = axis.angle(majV);
		
		// draw
		
		gc.save();
		
		gc.translate(ctrX, ctrY);	// move centre to origin
		gc.rotate(angle);		  	// rotate to match canvas and given SVs
		gc.translate(- ctrX, - ctrY);	// move back to original position
		
		// Squashes y by minL/majL so a circle of radius majL becomes the ellipse; the centre y is
		// pre-scaled below by majL/minL so it lands back on ctrY. E.g. majL=10, minL=5: y*2 drawn
		// at scale 0.5 gives y.
		gc.scale(1, minL / majL);		
		
		// minL of zero makes this centre infinite; no guard exists.
		gc.arc(ctrX, ctrY * majL / minL, majL, 0, 2 * Math.PI);
		
		gc.restore();
	}
}
