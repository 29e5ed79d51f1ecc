package com.dalvelia.renderer.trafo;

import javax.vecmath.Matrix4d;

/**
 * The matrices of a trafo stack at one moment.
 */
public class TrafoState {

	protected Matrix4d dataToDisplay;
	protected Matrix4d displayToData;

	public TrafoState(Matrix4d dataToDisplay) {
		this.dataToDisplay = dataToDisplay;
		displayToData = new Matrix4d(dataToDisplay);
		displayToData.invert();
	}

	public Matrix4d getDataToDisplay() {
		return new Matrix4d(dataToDisplay);
	}

	public Matrix4d getDisplayToData() {
		return new Matrix4d(displayToData);
	}
}
