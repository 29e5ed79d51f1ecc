/*
 * Holds a markup's geometry in one of two forms: patient-space points, or relative display
 * coordinates that getPoints(TrafoStack) turns into patient space for the current display size. A
 * meta ticket tracks state changes. It rises here on a real visibility change and in subclasses on
 * point edits, and getStateMetaTicket returns it. The style is created from the factory on first
 * access when none was set. reCalibrate sends each point through data space and back to follow a
 * new image geometry.
 */
package com.dalvelia.markup.basic;

import com.dalvelia.markup.layer.IMarkupLayer;
import com.dalvelia.markup.markups.Anno;
import com.dalvelia.markup.markups.Dmgr;
import com.dalvelia.markup.markups.Markup;
import com.dalvelia.markup.markups.MarkupType;
import com.dalvelia.markup.markups.MarkupUtils;
import com.dalvelia.markup.style.MarkupStyle;
import com.dalvelia.markup.style.MarkupStyleFactory;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

public abstract class InteractiveMarkup extends Markup {
	
	protected Point3d[] points=null; //points in Patient Space
	protected double[] xDispPts; //relative point coordinates in display space
	protected double[] yDispPts;

	protected String foR;
	/**
	 * Starts at 1 and only rises, so a stored value of 0 or below never equals a current ticket.
	 */
	protected int ticket=1;
	/**
	 * Defaults to User, which isVisible checks against the layer; All skips the layer check.
	 */
	protected Anno visible=Anno.User;
	
	protected PatientSpaceTrafo initialPatientTrafo;
	protected MarkupStyle style;

	protected IMarkupLayer layer;

	
	public InteractiveMarkup(int uid, String scope, PatientSpaceTrafo pTrafo, IMarkupLayer layer) {
		super(uid);
		this.foR=pTrafo.getFoRUid();
		// Without a given scope, the scope path is derived from the frame of reference UID of the
		// patient trafo.
		this.scopePath=(scope==null)? MarkupUtils.toForKey(foR):scope;
		
		this.layer=layer;
		
		this.initialPatientTrafo=pTrafo;
		
	}
	
	public void setDisplaySpaceDef(double[] xDispPts, double[] yDispPts) {
		this.xDispPts=xDispPts;
		this.yDispPts=yDispPts;
	}
	
	public void setStyle(MarkupStyle style) {
		this.style=style;
	}
	public MarkupStyle getStyle() {
		// Created lazily so callers always get a style, even when restoring set none.
		if (style==null) {
			style=MarkupStyleFactory.getInstance().createStyle();
		}
		return style;
	}

	public IMarkupLayer getLayer() {
		return layer;
	}
	
	public MarkupType getMarkupType() {
		return MarkupType.Markup;
	}
	
	public String getFrameOfReference() {
		return foR;
	}
	
	public int getStatePixTicket() {
		return 0; //No pixel data that can be modified.
	}
	
	public int getStateMetaTicket() {
		return ticket;
	}
	
	public boolean deleteMarkup() {
		return true;
	}
	
	public Point3d[] getPoints() {
		return points;
	}
	
	public Point3d[] getInterpolatedPoints(TrafoStack tStack) {
		//The default implementation does not feature an interpolation -- return null.
		return null;
	}
	
	public Point3d[] getPoints(TrafoStack tStack) {
		// A display-space definition takes precedence; without one, the stored points array itself
		// is returned, not a copy.
		if (xDispPts==null) return points;
		Matrix4d di2pa=tStack.getDisplayToPatient();
		int width=tStack.getDispWidth();
		int height=tStack.getDispHeight();
		Point3d[] scaledPts=new Point3d[xDispPts.length];
		for (int i=0; i<scaledPts.length; i++) {
			// Relative values scale to pixel indices 0..size-1: x=0.5 with width 513 gives 256.
			// The result is then mapped from display to patient space.
			Point3d pt=new Point3d(xDispPts[i]*(width-1), yDispPts[i]*(height-1), 0d);
			di2pa.transform(pt);
			scaledPts[i]=pt;
		}
		return scaledPts;
	}
	
	public PatientSpaceTrafo getPatientSpaceTrafo() {
		return initialPatientTrafo;
	}
	
	/**
	 * Recalibrates the points: each point is transformed to data space with pa2da
	 * and back to patient space with da2pa.
	 */
	public void reCalibrate(Matrix4d pa2da, Matrix4d da2pa) {
		//recalibrate to the new image geometry
		if (points==null) return;
		
		for (int i=0; i<points.length; i++) {
			Point3d pt=points[i];
			if (pt==null) continue;
			// Copied before transforming because several indices can share one Point3d
			// (AngleMarkup fills points this way); an in-place transform would move that shared
			// object once per index.
			pt=new Point3d(pt);
			
			pa2da.transform(pt); //Patient to data coordinates
			da2pa.transform(pt); //Data to patient coordinates
			
			points[i]=pt;
		}
	}

	public void setVisibility(Dmgr dmgr, Anno anno) {
		// Returning early on an unchanged value keeps the ticket from rising without a real
		// change.
		if (visible==anno) return;
		
		visible=anno;

		ticket++;
	}
	
	public boolean isVisible() {
		// Otherwise the markup's own setting is matched against the visibility of its layer.
		if (visible==Anno.All) return true;
		
		Anno tVis=layer.getVisibility();
		return visible.isVisible(tVis);
	}
	
}
