/*
 * Smooths a markup's polyline into a curve with a Catmull-Rom spline and adds points until each
 * piece is short enough. getInterpolatedPoints picks the input and the tolerance. With no display
 * points it uses the data-space points, with a tolerance from the data-to-patient matrix, and
 * caches the result per ticket. Otherwise it uses the display points from getPoints, with a
 * tolerance from the display-to-patient matrix, and recomputes them on each call. interpolate
 * builds each segment's cubic, and subdivide fills it in.
 */
package com.dalvelia.markup.basic.line;

import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class InterpolatedMarkup extends PolylineMarkup {
	/**
	 * Length given to each axis vector before shortestAxis transforms it; the shortest result,
	 * squared, becomes the subdivision tolerance.
	 */
	private static final double resolutionDat = 10.;
	private static final double resolutionDis = 10.;

	protected Point3d [] interpolatedPoints;
	int stateTicket = 0;

	public InterpolatedMarkup(int uid, String scope, PatientSpaceTrafo pTrafo, IMarkupLayer layer) {
		super(uid, scope, pTrafo, layer);
	}

	@Override
	public Point3d [] getInterpolatedPoints(TrafoStack tStack) {
		if ( xDispPts == null ) {
			// A changed ticket means the points changed since the last run; otherwise the cached
			// array is returned as is.
			if ( ticket != stateTicket ) {
				stateTicket = ticket;
				Matrix4d da2pa = tStack.getPatientSpaceTrafo().getDataToPatient();
				// The shortest transformed axis sets the step length, so the spacing
				// never exceeds the finest axis.
				double min = shortestAxis(da2pa, resolutionDat);

				interpolatedPoints = interpolate(points, closed, min*min);
			}
			return interpolatedPoints;
		}

		Matrix4d di2pa = tStack.getDisplayToPatient();
		double min = shortestAxis(di2pa, resolutionDis);

		Point3d xPts [] = getPoints(tStack);
		// The display polyline counts as closed when its first and last points coincide exactly,
		// and interpolate then treats it as a loop.
		boolean cl = xPts[0].distanceSquared(xPts[xPts.length-1]) == 0;
		return interpolate(xPts, cl, min*min);
	}

	/** The length of the shortest of the three axes of length res, transformed by m. */
	private static double shortestAxis(Matrix4d m, double res) {
		Vector3d unitX = new Vector3d(res, 0, 0);
		Vector3d unitY = new Vector3d(0, res, 0);
		Vector3d unitZ = new Vector3d(0, 0, res);
		// Matrix4d.transform on a Vector3d ignores translation, so only scale and rotation count;
		// e.g. axis scales 0.5, 0.5 and 2 turn res 10 into lengths 5, 5 and 20, giving 5 and a
		// tolerance of 25.
		m.transform(unitX);
		m.transform(unitY);
		m.transform(unitZ);
		return Math.min(unitX.length(), Math.min(unitY.length(), unitZ.length()));
	}

	protected static Point3d [] interpolate(Point3d srcPts [], boolean cl, double resolutionSquared) {
		double [][] params = new double [3][4];
		List<Point3d> interpolatedPoints = new ArrayList<Point3d>();

		int pointCount = srcPts.length;
		if (cl) pointCount--;	// last point is equal to the first
		int lineSegments = cl ? pointCount : pointCount - 1;

		Point3d p0 = new Point3d();
		Point3d p1 = new Point3d();
		Point3d p2 = new Point3d();
		Point3d p3 = new Point3d();
		for (int i = 0; i < lineSegments; i++) {
			interpolatedPoints.add(srcPts[i]);

			// Neighbour indices wrap when closed and are clamped at the ends when open; e.g. open
			// with 3 points, segment 1 uses 0,1,2,2; closed with 4 points (3 distinct), segment 2
			// uses 1,2,0,1.
			int i0 = cl ? (i - 1 + pointCount)%pointCount : Math.max(i - 1, 0);
			int i1 = cl ? i%pointCount : i;
			int i2 = cl ? (i + 1)%pointCount : Math.min(i + 1, pointCount - 1);
			int i3 = cl ? (i + 2)%pointCount : Math.min(i + 2, pointCount - 1);

			p0.set(srcPts[i0]);
			p1.set(srcPts[i1]);
			p2.set(srcPts[i2]);
			p3.set(srcPts[i3]);

			// Per-axis coefficients of c0 + c1 t + c2 t² + c3 t³, which equals p1 at t=0 and p2 at
			// t=1, so the curve passes through the control points.
			params[0][0] = p1.x;
			params[0][1] = (-p0.x + p2.x)*0.5;
			params[0][2] = (2*p0.x - 5*p1.x + 4*p2.x - p3.x)*0.5;
			params[0][3] = (-p0.x + 3*p1.x - 3*p2.x + p3.x)*0.5;

			params[1][0] = p1.y;
			params[1][1] = (-p0.y + p2.y)*0.5;
			params[1][2] = (2*p0.y - 5*p1.y + 4*p2.y - p3.y)*0.5;
			params[1][3] = (-p0.y + 3*p1.y - 3*p2.y + p3.y)*0.5;

			params[2][0] = p1.z;
			params[2][1] = (-p0.z + p2.z)*0.5;
			params[2][2] = (2*p0.z - 5*p1.z + 4*p2.z - p3.z)*0.5;
			params[2][3] = (-p0.z + 3*p1.z - 3*p2.z + p3.z)*0.5;

			if (p1.distanceSquared(p2) > resolutionSquared)
				subdivide(params, interpolatedPoints, p1, p2, 0, 1, resolutionSquared);
		}
		// The loop adds only segment start points, so the last source point is appended here; for
		// a closed loop it repeats the first.
		if (pointCount > 1) {
			interpolatedPoints.add(srcPts[srcPts.length - 1]);
		}

		Point3d [] iPoints = new Point3d[interpolatedPoints.size()];
		interpolatedPoints.toArray(iPoints);
		return iPoints;
	}

	protected static void subdivide(double [][] params, List<Point3d> pts, Point3d from, Point3d to, double tFrom, double tTo, double tolerance) {
		// Evaluates the cubic at the parameter midpoint in Horner form; the left half is filled
		// before the midpoint is added and the right half after it, so points stay in increasing t
		// and neither end is added here.
		double tSegment = (tFrom + tTo) * 0.5;
		Point3d segment = new Point3d(
				params[0][0] + tSegment * (params[0][1] + tSegment * (params[0][2] + params[0][3] * tSegment)),
				params[1][0] + tSegment * (params[1][1] + tSegment * (params[1][2] + params[1][3] * tSegment)),
				params[2][0] + tSegment * (params[2][1] + tSegment * (params[2][2] + params[2][3] * tSegment)));
		if (from.distanceSquared(to) > tolerance)
			subdivide(params, pts, from, segment, tFrom, tSegment, tolerance);
		pts.add(segment);
		if (from.distanceSquared(to) > tolerance)
			subdivide(params, pts, segment, to, tSegment, tTo, tolerance);
	}

}
