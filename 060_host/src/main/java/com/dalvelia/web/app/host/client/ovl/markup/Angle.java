package com.dalvelia.web.app.host.client.ovl.markup;

import com.google.gwt.json.client.JSONArray;

/**
 * Internal representation of an Angle.
 * Stores the origin and the vector of each line between consecutive points.
 * <code>update</code> performs parameter checking and updates the internal representation.
 */
public class Angle {
	/**
	 * Arrays are parallel, one entry per line segment; entry i starts at (ptX[i], ptY[i]) and runs
	 * by (dx[i], dy[i]), so the last point is ptX[n-1]+dx[n-1].
	 */
	protected double[] ptX, ptY, dx, dy, length;
	
	public boolean update(JSONArray[] points) {

		// Two points give one segment; zero or one point gives no segments and empty arrays rather
		// than a negative size.
		int alloc = Math.max(points.length - 1, 0);
		// Arrays are reallocated only when the segment count changes, so repeated updates with the
		// same count reuse them.
		if (length == null || length.length != alloc) {
			length = new double[alloc];
			ptX = new double[alloc];
			ptY = new double[alloc];
			dx = new double[alloc];
			dy = new double[alloc];
		}
		if (alloc == 0)
			return false;
		
		// Any missing point zeroes all lengths and reports invalid, so the hit tests treat the
		// shape as degenerate.
		for (int i = 0; i < points.length; i++)
			if (points[i] == null) {
				for (int j = 0; j < length.length; j++)
					length[j] = 0;
				return false;
			}
		
		for (int i = 0; i < points.length - 1; i++) {
			JSONArray from = points[i];
			JSONArray to = points[i + 1];
			
			double fromX = from.get(0).isNumber().doubleValue();
			double fromY = from.get(1).isNumber().doubleValue();
	
			double toX = to.get(0).isNumber().doubleValue();
			double toY = to.get(1).isNumber().doubleValue();
	
			ptX[i] = fromX;
			ptY[i] = fromY;
			dx[i] = toX - fromX;
			dy[i] = toY - fromY;
			// Example: from (0,0) to (3,4) gives dx 3, dy 4, length 5.
			length[i] = Math.sqrt(dx[i] * dx[i] + dy[i] * dy[i]);
		}
		
		return true;
	}
	
	/**
	 * Checks whether the point given is near a control point of the angle. 
	 * If this is the case, the index of the touched control point is returned.
	 * @param xPos Relative x coordinate
	 * @param yPos Relative y coordinate
	 * @param tolerance Absolute tolerance
	 * @return -1, if no control point is touched, otherwise the index of the touched control point.
	 */
	public int getTouchingControlPoint(double xPos, double yPos, double tolerance) {
	
		// Before any successful update length is still null, so this throws; it only guards
		// against zero segments.
		if (length.length == 0)
			return -1;
		
		for (int i = 0; i < length.length; i++) {
			double dist = Math.sqrt((xPos - ptX[i]) * (xPos - ptX[i]) + (yPos - ptY[i]) * (yPos - ptY[i]));
			if (dist < tolerance)
				return i; 
		}
		// The final point has no segment of its own, so it is rebuilt from the last origin plus
		// its vector and gets index length.length.
		double dist = Math.sqrt((xPos - dx[length.length - 1] - ptX[length.length - 1]) * (xPos - dx[length.length - 1] - ptX[length.length - 1]) + (yPos - dy[length.length - 1] - ptY[length.length - 1]) * (yPos - dy[length.length - 1] - ptY[length.length - 1]));
		if (dist < tolerance)
			return length.length;

		return -1;
	}
	
	/**
	 * Checks whether the point given is close to one of the lines (within a given tolerance)
	 * @param xPos Relative x coordinate
	 * @param yPos Relative y coordinate
	 * @param tolerance Absolute tolerance
	 * @param tStart Lower bound for ignored start of the way
	 * @param tEnd Upper bound for ignored end of the way
	 * @return true, if a line is near, false otherwise
	 * @see Angle#getTouchingControlPoint(double, double, double)
	 */
	public boolean isTouching(double xPos, double yPos, double tolerance, double tStart, double tEnd) {
		if (length.length == 0)
			return false;
		
		// A zero-length segment other than the last one makes the whole shape untouchable, which
		// also keeps the division below finite.
		for (int i = 0; i < length.length - 1; i++)
			if (length[i] == 0) 
				return false;
		
		for (int i = 0; i < length.length; i++) {
		
			// t is the projection of the point onto the segment as a fraction of its length: 0 at
			// the start, 1 at the end.
			double t = (dx[i] * (xPos - ptX[i]) + dy[i] * (yPos - ptY[i])) / (dx[i] * dx[i] + dy[i] * dy[i]);
			if (t < tStart || t > tEnd)
				continue;
		
			// perpendicular distance of the point to the line
			double dist = Math.abs((xPos-ptX[i]) * (-dy[i]) / length[i] + (yPos-ptY[i]) * dx[i] / length[i]);
			if (dist < tolerance)
				return true; 
		}
		
		return false;
	}
	
	@Override
	public String toString() {
		
		// Prints first point and last point; needs at least one segment.
		return "Markup Angle: (" + ptX[0] + "/" + ptY[0] 
		       		+ ") -> [" + (ptX[length.length - 1] + dx[length.length - 1]) + "/" + (ptY[length.length - 1] + dy[length.length - 1]) + "]";
	}
}
