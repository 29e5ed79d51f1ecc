package com.dalvelia.seg.tasks.vessels.tracker;

import javax.vecmath.Point3i;
import javax.vecmath.Point4i;

/** Terminates the minimum cost search once the specified end point is reached. */
public class DefaultTerminationCriteria implements ITerminationCriteria {
	
	public Point3i end;
	
	public DefaultTerminationCriteria(Point3i end) {
		this.end = end;
	}
	
	public boolean notFound(Point4i pt) {
		// Only the x, y and z parts are compared; the w part of the point is ignored.
		if( pt.x == end.x && pt.y == end.y && pt.z == end.z) return false;
		else return true;				
	}
	
	public Point3i getDest() {
		return end;
	}
}
