/*
 * Holds one cropping position as a fraction of an axis, clamps it to 0..1 when set, and
 * interpolates it between two other planes.
 */
package com.dalvelia.renderer.vol.cropping;

public class CroppingPlane implements Cloneable {

	protected double relative;
	
	
	public CroppingPlane(double relative) {
		this.relative = relative;
	}


	public double getRelative() {
		return relative;
	}
	
	
	public void setRelative(double rel) {
		if (rel > 1.0) rel = 1.0;
		
		if (rel < 0.0) rel = 0.0;
		
		relative = rel;
	}


	/**
	 * Linear mix where factor 0 gives prev and 1 gives next: prev 0.2, next 0.6 and factor 0.25
	 * give 0.3. Nothing is clamped here.
	 */
	public void blend(CroppingPlane prev, CroppingPlane next, double factor) {

		relative = prev.relative * (1.0 - factor) + next.relative * factor; 
	}

	
	@Override
	public CroppingPlane clone() {
		try {
			
			return (CroppingPlane) super.clone();
		}
		catch (CloneNotSupportedException e) {
			return null;
		}		
	}
}
