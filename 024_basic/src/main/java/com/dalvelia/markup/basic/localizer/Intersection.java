/*
 * Describes the line where a plane crosses one renderer's view; create picks the class from the
 * geometry of the renderer's trafo stack. intersect is called once per edge and collects at most
 * two crossing points. The public endpoints frX..toY are what fill turns into rounded pixel
 * coordinates, using fr and to as scratch points, and swap reverses the line's direction.
 */
package com.dalvelia.markup.basic.localizer;

import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.json.JSONArray;

public abstract class Intersection {
	protected IRenderer ren;
				
	public double frX;
	public double frY;
	public double toX;
	public double toY; 
	
	protected Point3d fr;
	protected Point3d to;
	
	/**
	 * ren must also be an ITrafoStackProvider, or the cast throws. Returns null for any geometry
	 * not listed.
	 */
	public static Intersection create(TrafoStack planeStack, IRenderer ren) {
		TrafoStack rendererStack=((ITrafoStackProvider)ren).getTrafoStack();
		
		switch(rendererStack.getGeometry()) {
			case InPlane:
				return new IntersectionInPlane(planeStack, rendererStack, ren);
				
			case Planar:
				return new IntersectionStatic(planeStack, rendererStack, ren);
				
			case Sectional:
				return new IntersectionDynamic(planeStack, rendererStack, ren);
				
			case Volumetric:
				return new IntersectionVolumetric(planeStack, rendererStack, ren);
		}
		
		return null;
	}

	public Intersection(IRenderer ren) {
		this.ren=ren;
	}
	
	/**
	 * f and t are transformed in place, so the caller's points change. Returns at once once pts[1]
	 * is set. Endpoints lying exactly on the plane never count as a crossing. For example, f.z=2
	 * and t.z=-2 give the factor 2/4=0.5, the midpoint.
	 */
	protected void intersect(Matrix4d matRen, Matrix4d matPlane, Point3d f, Point3d t, Point3d[] pts) {
		if (pts[1]!=null) return;
		
		matRen.transform(f);
		matRen.transform(t);		
		
		matPlane.transform(f);
		matPlane.transform(t);
								
		if (f.z<=0.0 && t.z<=0.0) return;			// Both on or below the plane
		if (f.z>=0.0 && t.z>=0.0) return;			// Both on or above the plane
		
		// interpolate
		double x=f.x + (t.x-f.x) * (f.z/(f.z-t.z));
		double y=f.y + (t.y-f.y) * (f.z/(f.z-t.z));
		double z=0.0;
		
		if (pts[0]==null) pts[0]=new Point3d(x, y, z);
		else pts[1]=new Point3d(x, y, z);
	}
	
	public abstract String getType();
	
	public boolean isVisible(int dsNr) {
		return ren.isVisible();
	}
	
	/**
	 * Does nothing while fr is null. fr and to are overwritten as scratch, and the lock keeps
	 * concurrent fills from sharing them. Rounding adds 0.5 and truncates: 3.6 becomes 4, but -0.7
	 * becomes 0, because truncation goes toward zero.
	 */
	public synchronized void fill(Matrix4d da2di, JSONArray active) {
		if (fr==null) return;
				
		fr.x=frX;
		fr.y=frY;
		fr.z=0.0;
		
		to.x=toX;
		to.y=toY;		
		to.z=0.0;
						
		da2di.transform(fr);						// Effective along Display plane
		da2di.transform(to);
				
		int fx=(int) (fr.x+.5);
		int fy=(int) (fr.y+.5);
		int tx=(int) (to.x+.5);
		int ty=(int) (to.y+.5);
		
		JSONArray line=new JSONArray();
		
		line.put(fx);
		line.put(fy);
		
		line.put(tx);
		line.put(ty);
		
		active.put(line);
	}
	
	public void swap() {
		double tX=frX;
		frX=toX;
		toX=tX;
		
		double tY=frY;
		frY=toY;
		toY=tY;
	}

	
}
