/*
 * Holds one 2D point read from a JSON array and tests whether a position lies within a pixel
 * tolerance of it; a null value marks the point invalid, and an invalid point is never touched.
 */
package com.dalvelia.web.app.host.client.ovl.mprplane;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONValue;

public class Point {

	protected double ptX;
	protected double ptY;
	protected boolean valid = true;
	
	public void update(JSONValue v) {
		if (v == null) {
			valid = false;
			return;
		}
		valid = true;
		JSONArray pt = v.isArray();
		ptX = pt.get(0).isNumber().doubleValue();
		ptY = pt.get(1).isNumber().doubleValue();
	}
	
	public boolean isTouching(double xPos, double yPos, int tolerance) {
		if (valid == false) {
			return false;
		}
		// Euclidean distance, compared strictly: point (10,10) and position (13,14) are 5 apart,
		// touching for tolerance 6 but not for 5.
		double dist = Math.sqrt((xPos - ptX) * (xPos - ptX) + (yPos - ptY) * (yPos - ptY));
		if (dist < tolerance) {
			return true;
		}
		return false;
	}

}
