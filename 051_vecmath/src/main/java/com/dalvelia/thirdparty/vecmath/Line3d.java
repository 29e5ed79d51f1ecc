package com.dalvelia.thirdparty.vecmath;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Provides the computation about 3d lines can be performed.
 */
public class Line3d {
    protected Point3d zero;
    protected Vector3d direction;
    
    /**
     * Gets a 3d line through two distinct points.
     * 
     * @param p0
     *            One point on the line.
     * @param p1
     *            Another point on the line.
     * @throws RuntimeException
     *             If p0 and p1 are the same point
     */
    public Line3d(Point3d p0, Point3d p1) throws RuntimeException {
	reset(p0, p1);
    }
    
    /**
     * Gets the point on the line closest to the coordinate origin.
     * @return the point on the line closest to the coordinate origin.
     */
    public Point3d getOrigin() {
        // Returns the line's own object, so modifying it changes this line.
        return zero;
    }
    
    /**
     * Gets a unit direction vector along the line.
     * @return the unit direction vector.
     */
    public Vector3d getDirection() {
        // Returns the line's own unit vector, so modifying it changes this line.
        return direction;
    }
    
    /**
     * Make the line go through specified two distinct points.
     * @param p0
     *            One point on the line.
     * @param p1
     *            Another point on the line.
     * @throws RuntimeException
     *             If p0 and p1 are actually the same point.
     */
    public void reset(Point3d p0, Point3d p1) throws RuntimeException {
	Vector3d e = new Vector3d(p1);
	e.sub(p0);
	double dn2 = e.lengthSquared();
	// Only exactly coincident points are rejected.
	if (dn2 == 0)
	    throw new RuntimeException("Zero length vector");

	direction = new Vector3d(e);
	direction.normalize();

	Vector3d pv0 = new Vector3d(p0);
	// Parameter of the foot of the perpendicular from the coordinate origin, using the
	// unnormalized e. Example: p0 (1,1,0) and p1 (1,2,0) give e (0,1,0), t = -1 and origin point
	// (1,0,0).
	double closestDist = -(pv0.dot(e)) / dn2;
	zero = new Point3d(GeoUtil.composite(1, p0, closestDist, e));
    }
}
