/*
 * Takes a color array, width, height, depth, a base point and two vectors for a section call, and
 * accepts updated mask visual properties.
 */
package com.dalvelia.seg;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public interface IMaskSectionIterator {
	public void updateVisualProperties(MaskVisualProperties mvp);
	
	public void section(int[] color, int width, int height, int depth, Point3d base, Vector3d a, Vector3d b);
}
