package com.dalvelia.thirdparty.vecmath;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Provide computation about 3d planes can be performed. The planes have no
 * boundary.
 */
public class Plane3d {
    /**
     * The plane is w·x + originOffset = 0 with w of unit length. origin is its point closest to
     * the coordinate origin, and (u, v, w) is a right-handed orthonormal frame.
     */
    protected Vector3d origin;
    protected Vector3d u;
    protected Vector3d v;
    protected Vector3d w;
    protected double originOffset;

    /**
     * Constructs a 3d plane through the coordinate origin (0,0,0) with a
     * specified normal.
     * 
     * @param normal
     *            The normal vector; it is normalized internally.
     * @throws RuntimeException
     *             If length of the given normal vector is too small (less than
     *             some tolerance).
     */
    public Plane3d(Vector3d normal) throws RuntimeException {
	setNormal(normal);
	originOffset = 0;
	setFrame();
    }

    /**
     * Constructs a 3d plane with a given 3d point and a normal vector.
     * 
     * @param point
     *            The given point.
     * @param normal
     *            The normal vector.
     * @throws RuntimeException
     *             If length of the given normal vector is too small (less than
     *             some tolerance).
     */
    public Plane3d(Point3d point, Vector3d normal) throws RuntimeException {
	init(normal, point);
    }

    /**
     * Constructs a 3d plane through 3 distinct, non-collinear 3d points.
     * 
     * @param point0
     *            The 1st point of the 3 points to define the plane.
     * @param point1
     *            The 2nd point of the 3 points to define the plane.
     * @param point2
     *            The 3rd point of the 3 points to define the plane.
     * @throws RuntimeException
     *             If the 3 given points are collinear.
     */
    public Plane3d(Point3d point0, Point3d point1, Point3d point2)
	    throws RuntimeException {
	Vector3d v10 = new Vector3d(point1);
	v10.sub(point0);

	Vector3d v20 = new Vector3d(point2);
	v20.sub(point0);

	/* Compute the normal */
	Vector3d normal = new Vector3d();
	// Collinear points give a zero or tiny cross product, which setNormal rejects. The tolerance
	// applies to the unnormalized length, so it depends on the scale of the points.
	normal.cross(v10, v20);
	init(normal, point0);
    }

    /**
     * Constructs a 3d plane through a point and spanned by two directions.
     * 
     * @param global
     *            A point on the plane.
     * @param dirA
     *            The first direction vector.
     * @param dirB
     *            The second direction vector, not parallel to the first.
     * @throws RuntimeException
     *             if the two direction vectors are parallel along each other.
     */
    public Plane3d(Point3d global, Vector3d dirA, Vector3d dirB) throws RuntimeException {
	Vector3d normal = new Vector3d();
	normal.cross(dirA, dirB);
	init(normal, global);
    }

    /**
     * Completes plane set up with a normal and a point.
     */
    private void init(Vector3d normal, Point3d point) {
	setNormal(normal);
	Vector3d point1 = new Vector3d(point);
	// Example: point (0,0,5) and normal (0,0,2) give w (0,0,1) and originOffset -5.
	originOffset = -point1.dot(w);
	setFrame();
    }

    /**
     * Set up the normal of this plane.
     */
    private void setNormal(Vector3d normal) throws RuntimeException {
	double len = normal.length();

	if (len < GeoUtil.Tolerance)
	    throw new RuntimeException("Normal is not long enough.");

	w = new Vector3d(normal);
	w.normalize();
    }

    /**
     * Set up the frame of this plane after basic definitive quantities are set
     * up.
     */
    private void setFrame() {
	// w must be set up before; originOffset must be set up before;
	origin = new Vector3d(w);
	// Must be a unit w
	origin.scale(-originOffset);
	// u is unit and perpendicular to w, so v = w × u is unit too and u × v = w.
	u = GeoUtil.orthogonal(w);
	v = new Vector3d();
	v.cross(w, u);
    }

    /**
     * Returns null for parallel or coincident planes. The cross product of the two normals is the
     * direction of the line.
     */
    public Line3d intersection(Plane3d plane) {
	Vector3d normal = new Vector3d();
	normal.cross(w, plane.w);

	if (normal.length() < 1.0e-10)
	    return null;

	// A third plane through the coordinate origin, perpendicular to the line, meets it in exactly
	// one point: the line's point closest to the origin.
	Point3d point0 = intersection(this, plane, new Plane3d(normal));
	Point3d point1 = new Point3d(point0);
	// Adding the nonzero direction gives a second, distinct point.
	point1.add(normal);
	return new Line3d(point0, point1);
    }
    
    public Point3d intersection(Line3d line) {
        return intersection(line.getOrigin(), line.getDirection());
    }

    public Point3d intersection(Point3d p, Vector3d r) {
	double a = w.getX();
	double b = w.getY();
	double c = w.getZ();
	// This equals originOffset, since origin = -originOffset * w and w is unit.
	double d = -(origin.x * w.x + origin.y * w.y + origin.z * w.z);
	double vdotr = a * r.getX() + b * r.getY() + c * r.getZ();

	// Only an exactly parallel direction returns null.
	if (vdotr == 0)
	    return null;

	// Solves w·(p + t r) + d = 0 for t, so t is measured in multiples of r.
	double ldis = -1 * (a * p.getX() + b * p.getY() + c * p.getZ() + d);
	ldis /= vdotr;
	Vector3d disv = new Vector3d(r);
	disv.scale(ldis);

	Vector3d v0 = new Vector3d(p);
	v0.add(disv);
	return new Point3d(v0);
    }

    /**
     * Returns the parameter t of p + t r where it meets the plane, or NaN when r is exactly
     * parallel. It is a distance only for unit r, and it is negative when the plane lies behind p.
     */
    public double intersectionDist(Point3d p, Vector3d r) {
	double a = w.getX();
	double b = w.getY();
	double c = w.getZ();
	double d = -(origin.x * w.x + origin.y * w.y + origin.z * w.z);
	double vdotr = a * r.getX() + b * r.getY() + c * r.getZ();

	if (vdotr == 0)
	    return Double.NaN;

	double ldis = -1 * (a * p.getX() + b * p.getY() + c * p.getZ() + d);
	return (ldis / vdotr);
    }

    /**
     * Computes the intersection point of three 3D planes.
     */
    public static Point3d intersection(Plane3d plane0, Plane3d plane1, Plane3d plane2) {
	double a1 = plane0.w.getX();
	double b1 = plane0.w.getY();
	double c1 = plane0.w.getZ();
	double d1 = plane0.originOffset;

	double a2 = plane1.w.getX();
	double b2 = plane1.w.getY();
	double c2 = plane1.w.getZ();
	double d2 = plane1.originOffset;

	double a3 = plane2.w.getX();
	double b3 = plane2.w.getY();
	double c3 = plane2.w.getZ();
	double d3 = plane2.originOffset;

	// Cofactors of the first row of the normal matrix
	double a23 = b2 * c3 - b3 * c2;
	double b23 = c2 * a3 - c3 * a2;
	double c23 = a2 * b3 - a3 * b2;

	// Determinant of the normal matrix, a triple product. With unit normals its magnitude is at
	// most 1, and values near zero mean there is no single intersection point.
	double num = a1 * a23 + b1 * b23 + c1 * c23;
	if (Math.abs(num) < GeoUtil.Tolerance)
	    return null;

	double rdenom = 1 / num;

	// Cramer's rule for w·x = -d: each coordinate is a row of the adjugate applied to the negated
	// offsets, divided by the determinant.
	double x = (-a23 * d1 - (c1 * b3 - c3 * b1) * d2 - (c2 * b1 - c1 * b2) * d3)
		* rdenom;
	double y = (-b23 * d1 - (c3 * a1 - c1 * a3) * d2 - (c1 * a2 - c2 * a1) * d3)
		* rdenom;
	double z = (-c23 * d1 - (b1 * a3 - b3 * a1) * d2 - (b2 * a1 - b1 * a2) * d3)
		* rdenom;

	return new Point3d(x, y, z);
    }
}
