package com.dalvelia.renderer.registration;

import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;

/**
 * Ties a trafo stack to the stack it is fused with: the data is shown through the patient space of
 * the master, moved by the registration of the two frames of reference.
 */
public class RegistrationTrafo {

	protected TrafoStack master;
	protected Matrix4d matrix;

	public RegistrationTrafo(TrafoStack master, Matrix4d matrix) {
		this.master = master;
		this.matrix = matrix;
	}

	public TrafoStack getMaster() {
		return master;
	}

	/**
	 * @return own patient space to that of the master
	 */
	public Matrix4d getMatrix() {
		return new Matrix4d(matrix);
	}
}
