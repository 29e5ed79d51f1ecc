package com.dalvelia.renderer.img.trafo.scaletofit;

import com.dalvelia.renderer.trafo.ITrafo;
import com.dalvelia.renderer.trafo.ITrafoView;
import com.dalvelia.renderer.trafo.Trafo;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;

/**
 * Base for trafos that scale data to the display in one of the ScaleToFit modes; computeScale
 * supplies the fit factor.
 */
public abstract class ScaleToFitTrafo extends Trafo {
	
	protected int dispWi;
	protected int dispHi;
	protected int mode = ScaleToFit.ModeFit;
	
	protected double mmPixMonX;
	protected double mmPixMonY;
	
	protected Matrix4d trafo = new Matrix4d();
	
	public ScaleToFitTrafo(String id) {
		super(id);
		trafo.setIdentity();
	}

	public ITrafoView createTrafoView(TrafoStack stack) {
		return new ScaleToFit(this, stack);
	}
	
	public void setMonitorSpacing(double mmPixX, double mmPixY) {
		// Ticket rises only on a real change, so repeated calibration does not force a redraw.
		if(mmPixMonX != mmPixX || mmPixMonY != mmPixY){
			ticket ++;
		}
		mmPixMonX = mmPixX;
		mmPixMonY = mmPixY;
	}
	
	/** 
	 * 
	 * @param mode
	 * @return true if mode switched, false if already in correct state 
	 */	
	public boolean setFitMode(int mode) {
		if(this.mode == mode){
			return false;
		}
		this.mode = mode;
		ticket++;
		return true;
	}
	
	public int getFitMode() {
		return mode;
	}
	
	/** 
	 * @return the set scale or fit to screen
	 * or -1.0 for "do not render now"
	 */
	protected abstract double computeScale(Matrix4d prior);
	
	
	public Matrix4d getMatrix(Matrix4d in) {
		// Computed in every mode, so a -1 from computeScale blocks rendering also in Pix and Tru.
		double frac = computeScale(in);
		
		if(frac < 0.0)
			return null; // do not render

		if(mode == ScaleToFit.ModePix) {
			trafo.m00 = 1.0;
			trafo.m11 = 1.0;
			trafo.m22 = 1.0; 
		}
		else if(mode == ScaleToFit.ModeTru) {
			// assume isotropy for the z scale
			trafo.m00 = 1.0/mmPixMonX;
			trafo.m11 = 1.0/mmPixMonY;
			trafo.m22 = 1.0/mmPixMonX;
		}
		else {
			trafo.m00 = frac;
			trafo.m11 = frac;
			trafo.m22 = frac;
		}
		in.mul(trafo);
		return in;
	}
	
	/**
	 * The matrix is copied so the clone does not share the scale with this trafo.
	 */
	public ITrafo clone() throws CloneNotSupportedException {
		ScaleToFitTrafo c = (ScaleToFitTrafo) super.clone();
		c.trafo =  (Matrix4d) trafo.clone();
		return c;
	}
}
