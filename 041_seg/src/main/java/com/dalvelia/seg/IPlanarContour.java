/*
 * A planar contour with an id, its contour points, visual properties, a settable bounding box
 * given as points and a normal vector, under the identifier "contours".
 */
package com.dalvelia.seg;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public interface IPlanarContour {

	public static String identyfier = "contours";

	public String getId();

	public Point3d[] getContourPoints();

	public MaskVisualProperties getProperties();

	public void setProperties(MaskVisualProperties props);

	public void setBoundingBox(Point3d[] boundingBox);

	public Point3d[] getBoundingBox();

	public Vector3d getNormalVector();

}
