/*
 * Returns an integer distance from a start point along a vector, given a length limit.
 */
package com.dalvelia.seg;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public interface IMaskLineIterator
{
	public int distance(Point3d start, Vector3d vector, int lengthLimit);
}
