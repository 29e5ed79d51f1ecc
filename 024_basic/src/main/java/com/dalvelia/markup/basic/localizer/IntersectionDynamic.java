/*
 * Computes the line where a plane crosses the renderer's current display rectangle, and recomputes
 * it when the renderer's view changes. It then hands the two end points to the inherited drawing.
 * The constructor keeps the renderer's trafo stack and the plane's patient-to-data matrix only
 * when both stacks share a frame-of-reference UID. Otherwise fr stays null and fill draws nothing.
 * fill compares the stack's pixel ticket with the last one seen and reruns update before drawing,
 * so the end points follow changes to the view.
 */
package com.dalvelia.markup.basic.localizer;

import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.json.JSONArray;

/**
 * 
 * IntersectionDynamic: intersection line between two planes.
 * 
 */
public class IntersectionDynamic extends Intersection {
	protected TrafoStack rStack;
	// Line intersection: -1 to compute the update on the first request; later
	// requests update only when the pixel ticket of the renderer has changed.
	protected int ticketLine = -1;
	protected Matrix4d matPlane;

	/**
	 * Up to two crossing points gathered by intersect; update clears both first, and pts[1] still
	 * null afterwards means there is no line to draw.
	 */
	protected Point3d[] pts = new Point3d[2];

	public IntersectionDynamic(TrafoStack planeStack, TrafoStack rendererStack, IRenderer ren) {
		super(ren);
		rStack = rendererStack;

		PatientSpaceTrafo pTrafoRen = rendererStack.getPatientSpaceTrafo();
		PatientSpaceTrafo pTrafoPlane = planeStack.getPatientSpaceTrafo();

		String rFor = pTrafoRen.getFoRUid();
		String pFor = pTrafoPlane.getFoRUid();
		if (rFor == null || !rFor.equals(pFor)) {
			return;
		}

		fr = new Point3d();
		to = new Point3d();
		
		matPlane = pTrafoPlane.getPatientToData();
	}

	protected void update() {
		pts[0] = null;
		pts[1] = null;

		Matrix4d matRen = rStack.getDisplayToPatient();

		// fr and to are reused scratch points, so every coordinate is rewritten for each edge; the
		// display rectangle is walked corner to corner as (0,0)-(0,h), (0,h)-(w,h), (w,h)-(w,0),
		// (w,0)-(0,0).
		fr.x = 0;
		fr.y = 0;
		fr.z = 0;
		to.x = 0;
		to.y = rStack.getDispHeight();
		to.z = 0;
		intersect(matRen, matPlane, fr, to, pts);

		fr.x = 0;
		fr.y = rStack.getDispHeight();
		fr.z = 0;
		to.x = rStack.getDispWidth();
		to.y = rStack.getDispHeight();
		to.z = 0;
		intersect(matRen, matPlane, fr, to, pts);

		fr.x = rStack.getDispWidth();
		fr.y = rStack.getDispHeight();
		fr.z = 0;
		to.x = rStack.getDispWidth();
		to.y = 0;
		to.z = 0;
		intersect(matRen, matPlane, fr, to, pts);

		fr.x = rStack.getDispWidth();
		fr.y = 0;
		fr.z = 0;
		to.x = 0;
		to.y = 0;
		to.z = 0;
		intersect(matRen, matPlane, fr, to, pts);

		// With fewer than two crossings, frX to toY keep their previous values, and fill skips
		// drawing because pts[1] is null.
		if (pts[1] == null) {
			return;
		}

		frX = pts[0].x;
		frY = pts[0].y;
		toX = pts[1].x;
		toY = pts[1].y;
	}

	@Override
	public void fill(Matrix4d da2di, JSONArray active) {
		if (fr == null) {
			return;
		}

		int ticketCurr = rStack.getPixelTicket();
		if (ticketCurr != ticketLine) {
			update();
			ticketLine = ticketCurr;
		}

		if (pts[1] == null) {
			return;
		}

		super.fill(da2di, active);
	}

	@Override
	public String getType() {
		return "sec";
	}
}
