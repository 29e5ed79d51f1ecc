/*
 * LineMarkup whose point array grows when a point is set past its end, and which keeps its first
 * and last points tied together once closed.
 */
package com.dalvelia.markup.basic.line;

import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;

import javax.vecmath.Point3d;

public class PolylineMarkup extends LineMarkup {
	boolean closed = false;

	public PolylineMarkup(int id, String scope, PatientSpaceTrafo pTrafo,
			IMarkupLayer layer) {
		super(id, scope, pTrafo, layer);
	}

	public void modify(int idx, Point3d point) {
		if (points != null) {
			if (points.length <= idx) {
				Point3d[] pointsNew = new Point3d[idx + 1];
				System.arraycopy(points, 0, pointsNew, 0, points.length);
				points = pointsNew;
				// The new last slot is always empty here, so closing depends only on the added
				// point equalling points[0]; e.g. adding A at index 3 to A, B, C closes it, and
				// moving either end then moves the other.
				if (points[points.length - 1] == null
						&& points[0].distanceSquared(point) == 0) {
					closed = true;
				} else {
					closed = false;
				}
			}
		}
		super.modify(idx, point);
		if (closed) {
			if (idx == 0) {
				super.modify(points.length - 1, point);
			} else if (idx == points.length - 1) {
				super.modify(0, point);
			}
		}
	}
}
