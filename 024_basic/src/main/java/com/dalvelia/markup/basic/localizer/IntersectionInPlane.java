/*
 * Draws the renderer's own display as an outline in plane data coordinates, with a small cross at
 * its centre. When both stacks share a frame-of-reference UID, the constructor allocates the
 * scratch points fr and to plus four corner points, and keeps the plane's patient-to-data matrix.
 * update maps the display corners through display-to-patient and then patient-to-data. fill reruns
 * update when the pixel ticket changes, then maps the points to display pixels with da2di and
 * appends six integer segments to the given array.
 */
package com.dalvelia.markup.basic.localizer;

import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.json.JSONArray;

/**
 * Intersection artifact representing the renderer as a plane in space. It
 * consists of the outline of the display and two perpendicular lines through
 * its centre.
 * 
 */
public class IntersectionInPlane extends Intersection {
    protected TrafoStack rStack;
    // Line intersection: -1 to compute the update on the first request; later
    // requests update only when the pixel ticket of the renderer has changed.
    protected int ticketLine = -1;
    protected Matrix4d matPlane;

    /**
     * Corners in the order (0,0), (0,h), (w,h), (w,0), so consecutive entries share a display
     * edge.
     */
    protected Point3d[] pts = new Point3d[4];

    public IntersectionInPlane(TrafoStack planeStack, TrafoStack rendererStack, IRenderer ren) {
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
	for (int i = 0; i < pts.length; i++) {
	    pts[i] = new Point3d();
	}

	matPlane = pTrafoPlane.getPatientToData();
    }

    @Override
    public String getType() {
	return "inp";
    }
    
    @Override
    public boolean isVisible(int dsNr) {
    	// Shown only for the display set this renderer itself shows, and only while the renderer
    	// is visible.
    	if (ren.isVisible() && dsNr == ren.getDisplaySetNr()) {
    		return true;
    	} else {
    		return false;
    	}
    }

    @Override
	public synchronized void fill(Matrix4d da2di, JSONArray active) {
	if (fr == null) {
	    return;
	}

	int ticketCurr = rStack.getPixelTicket();
	if (ticketCurr != ticketLine) {
	    update();
	    ticketLine = ticketCurr;
	}

	// The modulo closes the outline: for i = 3 the segment runs from pts[3] back to pts[0].
	for (int i = 0; i < pts.length; i++) {
	    fill(da2di, active, pts[i], pts[(i + 1) % pts.length]);
	}

	// Centre of gravity
	fr.set(0, 0, 0);
	for (int i = 0; i < pts.length; i++) {
	    fr.add(pts[i]);
	}
	// Dividing the sum by four gives the mean corner; for example, corners at x 0, 0, 512 and 512
	// give a centre at x 256.
	fr.scale(0.25);

	da2di.transform(fr);

	JSONArray h = new JSONArray();
	// Horizontal arm 20 pixels wide; adding 0.5 before the int cast rounds non-negative values to
	// the nearest integer, so 255.6 becomes 256.1 and then 256.
	h.put((int) (fr.x - 10 + 0.5));
	h.put((int) (fr.y + 0.5));

	h.put((int) (fr.x + 10 + 0.5));
	h.put((int) (fr.y + 0.5));

	active.put(h);

	JSONArray v = new JSONArray();
	v.put((int) (fr.x + 0.5));
	v.put((int) (fr.y - 10 + 0.5));

	v.put((int) (fr.x + 0.5));
	v.put((int) (fr.y + 10 + 0.5));

	active.put(v);
    }

    /**
     * Overwrites fr and to with the mapped end points, which is why the centre step resets fr
     * before summing.
     */
    protected void fill(Matrix4d da2di, JSONArray lines, Point3d f, Point3d t) {
	fr.set(f);
	to.set(t);

	da2di.transform(fr);
	da2di.transform(to);

	JSONArray l = new JSONArray();
	l.put((int) (fr.x + 0.5));
	l.put((int) (fr.y + 0.5));

	l.put((int) (to.x + 0.5));
	l.put((int) (to.y + 0.5));

	lines.put(l);
    }

    protected void update() {
	Matrix4d matRen = rStack.getDisplayToPatient();

	fr.x = 0;
	fr.y = 0;
	fr.z = 0;
	transform(matRen, matPlane, fr, pts[0]);

	fr.x = 0;
	fr.y = rStack.getDispHeight();
	fr.z = 0;
	transform(matRen, matPlane, fr, pts[1]);

	fr.x = rStack.getDispWidth();
	fr.y = rStack.getDispHeight();
	fr.z = 0;
	transform(matRen, matPlane, fr, pts[2]);

	fr.x = rStack.getDispWidth();
	fr.y = 0;
	fr.z = 0;
	transform(matRen, matPlane, fr, pts[3]);
    }

    /**
     * Transforms f in place, so callers rewrite it before every call; the result is then copied
     * into p without allocating.
     */
    protected void transform(Matrix4d matRen, Matrix4d matPlane,
	    Point3d f, Point3d p) {
	matRen.transform(f);
	matPlane.transform(f);

	p.x = f.x;
	p.y = f.y;
	p.z = f.z;
    }
}
