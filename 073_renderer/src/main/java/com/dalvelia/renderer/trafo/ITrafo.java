package com.dalvelia.renderer.trafo;

import com.dalvelia.renderer.patientspace.IPatientSpaceInfo;
import com.dalvelia.utils.IntHashtable;

import javax.vecmath.Matrix4d;

/**
 * One step of a {@link TrafoStack}: an affine map from the data side to the display side.
 */
public interface ITrafo extends Cloneable {

	public String getId();

	/**
	 * Multiplies the own matrix onto the matrix of the trafos nearer the display and returns it;
	 * null when this trafo can not be rendered now.
	 */
	public Matrix4d getMatrix(Matrix4d prior);

	public ITrafoView createTrafoView(TrafoStack stack);

	public void resizeDisplay(int width, int height, IPatientSpaceInfo displayedData);

	/**
	 * @return ticket that changes with the matrix; negative while the trafo is not ready
	 */
	public int getPixelTicket();

	public void reset(boolean resetLinks);

	/**
	 * Releases what the trafo holds beyond its stack (e.g. links to other stacks).
	 */
	public void finish();

	public ITrafo clone() throws CloneNotSupportedException;

	/**
	 * @param dsMap display set mapping of a cloned display, may be null
	 */
	public ITrafo clone(IntHashtable<int[]> dsMap) throws CloneNotSupportedException;
}
