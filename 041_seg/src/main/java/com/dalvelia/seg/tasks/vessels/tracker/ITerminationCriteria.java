package com.dalvelia.seg.tasks.vessels.tracker;

import javax.vecmath.Point3i;
import javax.vecmath.Point4i;

/** Defines termination criteria for minimum cost search. */
public interface ITerminationCriteria {

	/**
	 * Returns false once the point just taken from the queue satisfies the criteria, which stops
	 * the search.
	 */
	boolean notFound(Point4i pt);
	
	/**
	 * This point is read again after the search, so it may change while the search runs.
	 */
	Point3i getDest();
	
}
