/*
 * Draws an MPR plane markup as it appears in another renderer's view. The plane's display
 * rectangle and its rotation center are mapped through plane display, data and patient space into
 * the renderer's display, where the plane is expected to appear edge-on as a line. draw2d does the
 * work for both meta2d and paint2d: it burns the line into a Graphics2D when one is given and
 * appends a JSON overlay description when a content object is given. The line is split into two
 * arms that leave a gap around the center, and optional thinner side lines show the slab
 * thickness. paint3d instead outlines the whole projected rectangle.
 */
package com.dalvelia.renderer.tail.vol.mpr.markup.mprplane;

import com.dalvelia.markup.markups.MarkupUtils;
import com.dalvelia.markup.markups.MarkupVisual;
import com.dalvelia.markup.sc.StateMapper;
import com.dalvelia.renderer.trafo.TrafoGeometry;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.renderer.trafo.TrafoState;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import org.json.JSONArray;
import org.json.JSONObject;

public class MPRPlaneVisual extends MarkupVisual<MPRPlaneMarkup>{

	/**
	 * Radius in renderer display pixels kept empty around the rotation center; each arm starts
	 * this far from it.
	 */
	protected final double centerGapPix = 10;
	/**
	 * The renderer's own transform stack; each draw passes it through the trafo map first, so the
	 * mapped state is the one used.
	 */
	protected TrafoStack tStackRen;
	
	public MPRPlaneVisual(MPRPlaneMarkup markup, TrafoStack tStackRenderer) {
		super(markup);
		tStackRen = tStackRenderer;
	}

	
	/**
	 * Produces only the JSON overlay: with a null Graphics2D nothing is burnt in, and the trafo
	 * map passed on is null.
	 */
	public void meta2d(JSONObject content) {
		draw2d(null, content, null, null, 0, 0);
	}

	
	/**
	 * Without a trafo map nothing is drawn or described.
	 */
	public void paint2d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace) {
		if(trafoMap == null)
			return;
		draw2d(gc, content, trafoMap, params, xDisplace, yDisplace);
	}

	
	/**
	 * Points go plane display -> plane data -> patient -> renderer data -> renderer display. A
	 * null gc skips drawing and a null content skips the JSON, so either output can be produced
	 * alone.
	 */
	public void draw2d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace) {
		//Get: Data -> Patient and Data -> Display to yield distances in pixels
		final TrafoStack tStackRenderer = StateMapper.mapTrafoStack(trafoMap, tStackRen);
		if(tStackRenderer.getGeometry() == TrafoGeometry.Planar) {
			//Nothing to show in such case.
			return;
		}
		final Matrix4d pt2daRenderer = tStackRenderer.getPatientSpaceTrafo().getPatientToData();
		final Matrix4d da2diRenderer = tStackRenderer.getDataToDisplay();

		//Get: Plane -> Patient, Display to  data and image size. We always need the destination state as we might in renderers scroll which
		//leads to a different geometric placement displacement i.e. a mismatch to the plane placement client side state
		TrafoStack tStackPlane = markup.getMarkupTrafoStack();
		tStackPlane = StateMapper.mapTrafoStack(trafoMap, tStackPlane);
		final TrafoState tStatePlane = tStackPlane.getState();		
		if(tStatePlane == null) {
			return;			
		}

		final int w = tStackPlane.getDispWidth();
		final int h = tStackPlane.getDispHeight();
		Matrix4d di2daPlane = null, da2ptPlane = null;
		// The copies are taken under the plane stack's lock so both matrices come from one
		// consistent state while di2da may be updated elsewhere.
		synchronized(tStackPlane) { //di2da may get updated...
			di2daPlane = new Matrix4d(tStatePlane.getDisplayToData());
			da2ptPlane = new Matrix4d(tStackPlane.getPatientSpaceTrafo().getDataToPatient());
		}

		// The rotation center is held in plane data coordinates, so it skips the display-to-data
		// step that the corners take.
		Point3d ctr = new Point3d(markup.getRotCenter());
		da2ptPlane.transform(ctr);
		pt2daRenderer.transform(ctr);
		da2diRenderer.transform(ctr);
		
		Point3d p1, p2, p3, p4;
		p1 = new Point3d(0, 0, 0);
		p2 = new Point3d(w, 0, 0);
		p3 = new Point3d(w, h, 0);
		p4 = new Point3d(0, h, 0);
		transform(di2daPlane, da2ptPlane, pt2daRenderer, da2diRenderer, p1);
		transform(di2daPlane, da2ptPlane, pt2daRenderer, da2diRenderer, p2);
		transform(di2daPlane, da2ptPlane, pt2daRenderer, da2diRenderer, p3);
		transform(di2daPlane, da2ptPlane, pt2daRenderer, da2diRenderer, p4);

		//Find the most remote intersection of the plane with the current display
		double dx = p1.x-ctr.x;
		double dy = p1.y-ctr.y;
		double d = Math.sqrt(dx*dx+dy*dy);
		dx /= d;
		dy /= d;
		// min and max start at the first corner with w = d, its distance from the center along the
		// unit direction (dx, dy); findMinMax moves them to the corners with the smallest and
		// largest signed distance.
		Point4d min = new Point4d(p1.x, p1.y, 0, d);
		Point4d max = new Point4d(p1.x, p1.y, 0, d);
		boolean allInPlane = true;
		allInPlane &= findMinMax(min, max, ctr, dx, dy, p2);
		allInPlane &= findMinMax(min, max, ctr, dx, dy, p3);
		allInPlane &= findMinMax(min, max, ctr, dx, dy, p4);
		// A corner off the line means the plane is not seen edge-on, so nothing is drawn or
		// reported.
		if(!allInPlane) {
			//We may have a num error due to floating point or the assumption that planes are parallel will not hold
			return;
		}			
		
		// Without projection, each arm gets a fixed length of half the smaller plane side measured
		// from the center. For example, w=512 and h=256 give 128 pixels each way, using integer
		// division.
		if(!MPRPlaneMarkupConfig.hasMPRLineProjected()) {
			int mprLineLength = Math.min(w, h)/2;
			min.x = ctr.x-mprLineLength*dx; min.y = ctr.y-mprLineLength*dy;
			max.x = ctr.x+mprLineLength*dx; max.y = ctr.y+mprLineLength*dy;
		}
		
		//Finally don't overdraw the center region, considering the line direction and the yaw angle. Be carefull
		//When one line ends within the center region
		Point2d minCtr = new Point2d(min.x-ctr.x,min.y-ctr.y);
		Point2d maxCtr = new Point2d(max.x-ctr.x,max.y-ctr.y);
		boolean displayMin = true, displayMax = true;  
		double minD = Math.sqrt(minCtr.x*minCtr.x+minCtr.y*minCtr.y);
		double maxD = Math.sqrt(maxCtr.x*maxCtr.x+maxCtr.y*maxCtr.y);
		// A positive dot product means both ends lie on the same side of the center; only the
		// longer arm is kept so the short one does not overlap it.
		if((minCtr.x*maxCtr.x+minCtr.y*maxCtr.y) > 0) {
			if(minD < maxD) {
				displayMin = false;
			}
			else {
				displayMax = false;
			}				
		}
		// Moves the inner end of an arm to centerGapPix from the center. For example, minD = 50
		// scales the offset by 0.2 to a length of 10. An end that lies inside the gap hides its
		// arm.
		if(minD > centerGapPix) {
			minCtr.scale(centerGapPix/minD); 
			minCtr.x += ctr.x; minCtr.y += ctr.y;
		}
		else {
			displayMin = false;
		}
		if(maxD > centerGapPix) {
			maxCtr.scale(centerGapPix/maxD); 
			maxCtr.x += ctr.x; maxCtr.y += ctr.y;
		}
		else {
			displayMax = false;
		}
		// Endpoints are shifted by the display offset; ctr itself is not shifted and is reported
		// as computed.
		min.x -= xDisplace; min.y -= yDisplace;
		minCtr.x -= xDisplace; minCtr.y -= yDisplace;
		max.x -= xDisplace; max.y -= yDisplace;
		maxCtr.x -= xDisplace; maxCtr.y -= yDisplace;
		
		// The perpendicular to the line in display space is taken back to renderer data space as a
		// direction and normalized; a Vector3d transform applies no translation. It is reported as
		// the pan direction.
		Vector3d panVec = new Vector3d(max.y-min.y, -(max.x-min.x), 0);
		tStackRenderer.getDisplayToData().transform(panVec);
		panVec.normalize();
		
		double thickness = markup.getThickness();
		Vector2d norm = null;
		// norm is the same display-space perpendicular, scaled to half the slab thickness in
		// pixels. The thickness along z in patient space is mapped to the display and halved, so 8
		// pixels gives offsets of 4 on each side.
		if(thickness > 0) {
			norm = new Vector2d(max.y-min.y, min.x-max.x);
			norm.normalize();
			Vector3d thicknessDisp = new Vector3d(0,0,thickness);
			pt2daRenderer.transform(thicknessDisp);
			da2diRenderer.transform(thicknessDisp);
			norm.scale(thicknessDisp.length()/2);
		}
		
		Color c = markup.getColor();
		if(gc != null) {
			burnIn(gc, c, displayMin, displayMax, min, minCtr, max, maxCtr, thickness, norm);		
		}

		if(content == null) {
			return;
		}
		
		// The overlay array obtained from content through assureContainer receives this markup's
		// entry.
		JSONArray overlays = assureContainer(content);

		JSONObject mprOvl = new JSONObject();
		overlays.put(mprOvl);
		mprOvl.put("type", "mprplane");
		mprOvl.put("id", ""+markup.getUid());
		// yaw0 and yaw1 run from the gap edge outward, so a hidden arm is simply absent from the
		// object.
		if(displayMin)
			mprOvl.put("yaw0", createLine(minCtr.x, minCtr.y, min.x, min.y));
		if(displayMax)
			mprOvl.put("yaw1", createLine(maxCtr.x, maxCtr.y, max.x, max.y));
		mprOvl.put("ctr", MarkupUtils.createPoint(ctr.x, ctr.y));
		mprOvl.put("pan", createVector(panVec.x, panVec.y, panVec.z));
		// The colour is stored as a packed ARGB int.
		mprOvl.put("col", c.getRGB());
		// t0 to t3 are the thickness lines, each arm shifted by -norm and +norm; norm is non-null
		// exactly when thickness > 0.
		if(thickness> 0) {
			if(displayMin) {
				mprOvl.put("t0", createLine(min.x-norm.x,min.y-norm.y,minCtr.x-norm.x,minCtr.y-norm.y));
				mprOvl.put("t1", createLine(min.x+norm.x,min.y+norm.y,minCtr.x+norm.x,minCtr.y+norm.y));
			}
			if(displayMax) {
				mprOvl.put("t2", createLine(maxCtr.x-norm.x,maxCtr.y-norm.y,max.x-norm.x,max.y-norm.y));
				mprOvl.put("t3", createLine(maxCtr.x+norm.x,maxCtr.y+norm.y,max.x+norm.x,max.y+norm.y));
			}
		}
	}
	
	/**
	 * Draws the arms with a 2-pixel antialiased stroke and the thickness lines at 0.5 pixels.
	 * Afterwards it sets the hints and stroke to their defaults, not to the caller's earlier
	 * values.
	 */
	private void burnIn(Graphics2D gc, Color c, boolean displayMin, boolean displayMax, Point4d min, Point2d minCtr, Point4d max, Point2d maxCtr, double thickness, Vector2d norm) {
		gc.setColor(c);
		gc.setStroke(new BasicStroke(2.0f));
		gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		gc.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		if(displayMin) {
			gc.draw(new Line2D.Double(min.x,min.y,minCtr.x,minCtr.y));
		}
		if(displayMax) {
			gc.draw(new Line2D.Double(maxCtr.x,maxCtr.y,max.x,max.y));
		}
		if(thickness > 0) {
			gc.setStroke(new BasicStroke(0.5f));
			if(displayMin) {
				gc.draw(new Line2D.Double(min.x-norm.x,min.y-norm.y,minCtr.x-norm.x,minCtr.y-norm.y));			
				gc.draw(new Line2D.Double(min.x+norm.x,min.y+norm.y,minCtr.x+norm.x,minCtr.y+norm.y));
			}
			if(displayMax) {
				gc.draw(new Line2D.Double(maxCtr.x-norm.x,maxCtr.y-norm.y,max.x-norm.x,max.y-norm.y));
				gc.draw(new Line2D.Double(maxCtr.x+norm.x,maxCtr.y+norm.y,max.x+norm.x,max.y+norm.y));
			}
		}
        gc.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_DEFAULT);
        gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
        gc.setStroke(new BasicStroke());
	}
	
	/**
	 * Two-point JSON array, from (fx, fy) to (tx, ty).
	 */
	private JSONArray createLine(double fx, double fy, double tx, double ty) {
		JSONArray pts = new JSONArray();
		pts.put(MarkupUtils.createPoint(fx, fy));
		pts.put(MarkupUtils.createPoint(tx, ty));
		return pts;
	}
	
	private JSONArray createVector(double x, double y, double z) {
		JSONArray v = new JSONArray();
		v.put(x); v.put(y); v.put(z);
		return v;
	}
	
	/**
	 * Applies the four matrices in place in this order; any other order would mix coordinate
	 * spaces.
	 */
	private void transform(Matrix4d di2da, Matrix4d da2pt, Matrix4d pt2da, Matrix4d da2di, Point3d pt) {
		di2da.transform(pt);
		da2pt.transform(pt);
		pt2da.transform(pt);
		da2di.transform(pt);
	}
	
	/**
	 * Returns false when test lies more than 0.01 display pixels off the line through ctr with
	 * unit direction (dx, dy), measured by the 2D cross product. Otherwise its signed projection
	 * cD extends min or max. For example, with ctr (100,100), direction (1,0) and test
	 * (40,100.005), the cross product 0.005 passes and cD = -60 becomes the new min if it is below
	 * min.w.
	 */
	private boolean findMinMax(Point4d min, Point4d max, Point3d ctr, double dx, double dy, Point3d test) {
		double cX = test.x-ctr.x;
		double cY = test.y-ctr.y;
		//Shouldn't be to large
		if(Math.abs(dx*cY-dy*cX) > 0.01) {
			//We may have a num error due to floating point or the assumption that planes are parallel will not hold
			return false;
		}			
		double cD = cX*dx+cY*dy;
		if(cD < min.w) {
			min.x = test.x;
			min.y = test.y;
			min.w = cD;
		}
		else if(cD > max.w) {
			max.x = test.x;
			max.y = test.y;
			max.w = cD;			
		}					
		return true;
	}
	
	/* 3D paint routine */
	
	
	public void paint3d(Graphics2D gc, JSONObject content, Map<TrafoStack, TrafoStack> trafoMap, Map<String, Object> params, int xDisplace, int yDisplace) {
		//Get: Data -> Patient and Data -> Display to yield distances in pixels
		final TrafoStack tStackRenderer = StateMapper.mapTrafoStack(trafoMap, tStackRen);
		// Outlines the plane's whole display rectangle as seen in the renderer, using the same
		// four-matrix chain as transform, with no edge-on check.
		final Matrix4d pt2da = tStackRenderer.getPatientSpaceTrafo().getPatientToData();
		final Matrix4d da2di = tStackRenderer.getDataToDisplay();
		final Color c = markup.getColor();
		//Get: Plane -> Patient, Display to  data and image size. We always need the destination state as we might in renderers scroll which
		//leads to a different geometric placement displacement i.e. a mismatch to the plane placement client side state
		TrafoStack tStackPlane = markup.getMarkupTrafoStack();
		tStackPlane = StateMapper.mapTrafoStack(trafoMap, tStackPlane);
		final int w = tStackPlane.getDispWidth();
		final int h = tStackPlane.getDispHeight();
		final Matrix4d di2da = tStackPlane.getDisplayToData();
		final Matrix4d da2pt = tStackPlane.getPatientSpaceTrafo().getDataToPatient();
		
		Point3d ctr = new Point3d(markup.getRotCenter());
		da2pt.transform(ctr);
		pt2da.transform(ctr);
		da2di.transform(ctr);

		// The corners (0,0), (w,0), (w,h) and (0,h) in plane display space are each carried to
		// renderer display.
		Point3d p1 = new Point3d(0,0,0); di2da.transform(p1); da2pt.transform(p1); pt2da.transform(p1); da2di.transform(p1);
		Point3d p2 = new Point3d(w,0,0); di2da.transform(p2); da2pt.transform(p2); pt2da.transform(p2); da2di.transform(p2);
		Point3d p3 = new Point3d(w,h,0); di2da.transform(p3); da2pt.transform(p3); pt2da.transform(p3); da2di.transform(p3);
		Point3d p4 = new Point3d(0,h,0); di2da.transform(p4); da2pt.transform(p4); pt2da.transform(p4); da2di.transform(p4);

		gc.setColor(c);
		gc.setStroke(new BasicStroke(1.5f));
		gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The first edge keeps double coordinates; the other three truncate to int pixels.
		gc.draw(new Line2D.Double(p1.x,p1.y,p2.x,p2.y));
		gc.drawLine((int) p2.x,(int) p2.y,(int) p3.x,(int) p3.y);
		gc.drawLine((int) p3.x,(int) p3.y,(int) p4.x,(int) p4.y);
		gc.drawLine((int) p4.x,(int) p4.y,(int) p1.x,(int) p1.y);
        // Hints and stroke are set to their defaults after drawing.
        gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
        gc.setStroke(new BasicStroke());
	}
}
