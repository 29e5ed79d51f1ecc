/*
 * Builds a scaling matrix that corrects for unequal x and y pixel spacing, dividing both spacings
 * by the smaller one. resizeDisplay creates the matrix, taking spacing from the displayed data
 * unless setSpacing stored it earlier. setSpacing edits the existing matrix in place, and
 * getMatrix multiplies the matrix onto the incoming one.
 */
package com.dalvelia.renderer.img.trafo.rescale;

import com.dalvelia.renderer.patientspace.IPatientSpaceInfo;
import com.dalvelia.renderer.trafo.ITrafoView;
import com.dalvelia.renderer.trafo.MatrixFormatter;
import com.dalvelia.renderer.trafo.Trafo;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;

public class ImageRescaleTrafo extends Trafo {
	
	protected double[] spacing;
	protected Matrix4d rescale;
	
	public ImageRescaleTrafo(String id) {
		super(id);
		// Starts below zero so the first resizeDisplay brings the ticket to 0.
		ticket = -1;
	}

	public ITrafoView createTrafoView(TrafoStack stack) {
		return new ImageRescale(this, stack);
	}

	public void resizeDisplay(int width, int height, IPatientSpaceInfo displayedData) {
		if(spacing == null){
			spacing = new double[]{displayedData.getXSpacing(), displayedData.getYSpacing()};
		}
		double x = Math.abs(spacing[0]);
		double y = Math.abs(spacing[1]);
		double min = Math.min(x, y);
		rescale = new Matrix4d();
		// Example: spacings 0.5 and 0.25 give min 0.25, so m00 = 2 and m11 = 1.
		rescale.m00 = x/min;
		rescale.m11 = y/min;
		rescale.m22 = 1.0;
		rescale.m33 = 1.0;
		ticket++;
	}
	
	public void setSpacing(double xSpacing, double ySpacing){
		spacing = new double[]{xSpacing, ySpacing};
		double min = Math.min(xSpacing, ySpacing);
		// Writes into the matrix that an earlier resizeDisplay created.
		rescale.m00 = xSpacing/min;
		rescale.m11 = ySpacing/min;
		ticket++;
	}

	@Override
	public Matrix4d getMatrix(Matrix4d in) {
		if(rescale == null)
			return null;
		in.mul(rescale);
		return in;
	}
	
	public String toString() {
		return "ImageRescale: "+MatrixFormatter.toString(rescale);
	}
}
