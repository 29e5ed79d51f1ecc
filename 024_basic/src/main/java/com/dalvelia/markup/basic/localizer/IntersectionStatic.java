/*
 * Finds, once at construction, the line where a plane crosses the renderer's full data extent
 * rather than its current display, so the line does not follow later view changes. If the
 * frame-of-reference UIDs differ, fr and to stay null. If the four edges give fewer than two
 * crossings, fr and to are set back to null, and no end points are set in either case.
 */
package com.dalvelia.markup.basic.localizer;

import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

/**
 * 
 * IntersectionStatic: intersection line between two planes.
 * 
 */
public class IntersectionStatic extends Intersection {
	public IntersectionStatic(TrafoStack planeStack, TrafoStack rendererStack, IRenderer ren) {
		super(ren);

		PatientSpaceTrafo pTrafoRen = rendererStack.getPatientSpaceTrafo();
		PatientSpaceTrafo pTrafoPlane = planeStack.getPatientSpaceTrafo();

		String rFor = pTrafoRen.getFoRUid();
		String pFor = pTrafoPlane.getFoRUid();
		if (rFor == null || !rFor.equals(pFor)) {
			return;
		}

		fr = new Point3d();
		to = new Point3d();

		// Static
		Matrix4d matRen = pTrafoRen.getDataToPatient();
		Matrix4d matPlane = pTrafoPlane.getPatientToData();

		Point3d[] pts = new Point3d[2];

		// Edges use the data size from the patient-space trafo instead of the display size,
		// starting with (0,0)-(0,YSize).
		fr.x = 0;
		fr.y = 0;
		fr.z = 0;
		to.x = 0;
		to.y = pTrafoRen.getYSize();
		to.z = 0;
		intersect(matRen, matPlane, fr, to, pts);

		fr.x = 0;
		fr.y = pTrafoRen.getYSize();
		fr.z = 0;
		to.x = pTrafoRen.getXSize();
		to.y = pTrafoRen.getYSize();
		to.z = 0;
		intersect(matRen, matPlane, fr, to, pts);

		fr.x = pTrafoRen.getXSize();
		fr.y = pTrafoRen.getYSize();
		fr.z = 0;
		to.x = pTrafoRen.getXSize();
		to.y = 0;
		to.z = 0;
		intersect(matRen, matPlane, fr, to, pts);

		fr.x = pTrafoRen.getXSize();
		fr.y = 0;
		fr.z = 0;
		to.x = 0;
		to.y = 0;
		to.z = 0;
		intersect(matRen, matPlane, fr, to, pts);

		if (pts[1] == null) {
			fr = null;
			to = null;
			return;
		}

		frX = pts[0].x;
		frY = pts[0].y;
		toX = pts[1].x;
		toY = pts[1].y;
	}

	@Override
	public String getType() {
		return "pla";
	}
}
