/*
 * Keeps six named cropping planes, each holding a fraction of one volume axis, and turns them into
 * voxel index ranges along X, Y and Z. Both reset and blend end by calling recalc, so after either
 * one the cached from/to indices match the planes. If a plane is changed directly through
 * getPlane, the caller must call recalc before the indices reflect it. A box made with clone owns
 * its own planes, so it can serve as a fixed keyframe for blend.
 */
package com.dalvelia.renderer.vol.cropping;

import com.dalvelia.renderer.trafo.TrafoStack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class CroppingBox implements Cloneable {

	public final static String Left        = "Left";
	public final static String Right       = "Right";

	public final static String Anterior    = "Anterior";
	public final static String Posterior   = "Posterior";
	
	public final static String Head        = "Head";
	public final static String Feet        = "Feet";
	
	/**
	 * Keyed by the six name constants; recalc expects all six entries to be present.
	 */
	protected Map<String, CroppingPlane> planes = new HashMap<String, CroppingPlane>();
	
	protected int xSize;
	protected int xFrom, xTo;

	protected int ySize;
	protected int yFrom, yTo;
	
	protected int zSize;
	protected int zFrom, zTo;
	
	/**
	 * The sizes are read before reset because reset ends in recalc, which scales by them.
	 */
	public CroppingBox(TrafoStack tStack) {
		xSize =  tStack.getPatientSpaceTrafo().getXSize();
		ySize =  tStack.getPatientSpaceTrafo().getYSize();
		zSize =  tStack.getPatientSpaceTrafo().getZSize();
		
		reset();
	}		

	/**
	 * Right, Anterior and Feet start at 0 and Left, Posterior and Head start at 1, so the box
	 * spans each full axis.
	 */
	public void reset() {		
		planes.put(Left, new CroppingPlane(1.0));
		planes.put(Right, new CroppingPlane(0.0));
		planes.put(Posterior, new CroppingPlane(1.0));
		planes.put(Anterior, new CroppingPlane(0.0));
		planes.put(Feet, new CroppingPlane(0.0));
		planes.put(Head, new CroppingPlane(1.0));
		
		recalc();
	}


	public void recalc() {	
		
		// Fractions are scaled and truncated: with xSize 255, a Right plane at 0.5 gives xFrom =
		// (int)127.5 = 127.
		xFrom =  (int)(planes.get(Right).getRelative() * xSize); 
		xTo =  (int)(planes.get(Left).getRelative() * xSize);
		
		yFrom =  (int)(planes.get(Anterior).getRelative() * ySize); 
		yTo =  (int)(planes.get(Posterior).getRelative() * ySize);
		
		zFrom =  (int)(planes.get(Feet).getRelative() * zSize); 
		zTo =  (int)(planes.get(Head).getRelative() * zSize);
	}

	
	public CroppingPlane getPlane(String name) {
		return planes.get(name);
	}
	
	
	public int getXFrom() {
		return xFrom;
	}
	
	public int getXTo() {
		return xTo;
	}
	
	
	public int getYFrom() {
		return yFrom;
	}
	
	public int getYTo() {
		return yTo;
	}
	
	
	public int getZFrom() {
		return zFrom;
	}
	
	public int getZTo() {
		return zTo;
	}
	
	
	/**
	 * Planes are matched by key, so prev and next need every key this box has; a missing key makes
	 * getPlane return null and the plane blend fails.
	 */
	public void blend(CroppingBox prev, CroppingBox next, double factor) {
		Iterator<Entry<String, CroppingPlane>> itr = planes.entrySet().iterator();
		while (itr.hasNext()) {
			Entry<String, CroppingPlane> e = itr.next();
			
			e.getValue().blend(prev.getPlane(e.getKey()), next.getPlane(e.getKey()), factor);
		}
		
		recalc();
	}

	
	@Override
	public CroppingBox clone() {
		try {
			
			CroppingBox c = (CroppingBox) super.clone();
			
			c.planes = new HashMap<String, CroppingPlane>();
			
			Iterator<Entry<String, CroppingPlane>> itr = planes.entrySet().iterator();
			while (itr.hasNext()) {
				Entry<String, CroppingPlane> e = itr.next();
				
				c.planes.put(e.getKey(), e.getValue().clone());
			}
			
			return c;
		}
		catch (CloneNotSupportedException e) {
			return null;
		}		
	}

}
