package com.dalvelia.markup.basic.demographics.formater;

import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

/**
 * The only purpose of this class is to make {@link #toString()} calculating the 
 * magnification value on the fly. Then we are invariant against changes like transformation
 * of the stack to another rendinstance
 */
public class MagnificationDyn{

	protected TrafoStack tStack;

	public MagnificationDyn(TrafoStack tStack){
		this.tStack = tStack;
	}
	
	/**
	 * Computed at each call, so the value follows the current transform. Example: a display scale
	 * of 2 gives "Mag 200%  1:2.0 px".
	 */
	@Override
	public String toString(){
		//calc zoom factor
		Vector3d len = new Vector3d(1, 0, 0);
		len.normalize();
		Matrix4d da2di = tStack.getDataToDisplay();
		da2di.transform(len);
		double length = len.length();
		int percent = (int)(length*100+0.5);
		String per = percent + "%";
		String postFix = null;
		// Within 0.001 of a scale of 1, one data pixel maps to one display pixel.
		if (Math.abs(length - 1) < 0.001) postFix = " (Pix 1:1)";
		
		//check mm
		double lengthMM;
		if (tStack.getMonitorSpaceTrafo().isCalibrated()
		 && tStack.getPatientSpaceTrafo().isCalibrated()){
			double monX = tStack.getMonitorSpaceTrafo().getMMperPixX();
			double imgX = tStack.getPatientSpaceTrafo().getInfo().getXSpacing();
			// If both spaces are calibrated, display mm per image mm is the monitor mm per pixel
			// times scale, divided by the image spacing. A near-zero mismatch means true size.
			double match = monX * length - imgX;
			if (Math.abs(match) < 0.00001)  postFix = " (True Size)";
			lengthMM = monX * length * (1/imgX);
			// Rounded to two decimals.
			lengthMM = (int)Math.round(lengthMM*100)/100.0;
			String unit = " mm";
			if (postFix != null) unit += postFix;
			return "Mag " + per + "  1:" + lengthMM + unit;
		}
		lengthMM = length;
		lengthMM = (int)Math.round(lengthMM*100)/100.0;
		String unit = " px";
		if (postFix != null) unit += postFix;
		return "Mag " + per + "  1:" + lengthMM + unit;
			
	}
}
