package com.dalvelia.renderer.img.trafo.orientation;

import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.trafo.ITrafoView;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;

/**
 * View on an OrientationTrafo bound to the patient space trafo of the stack it was made for;
 * blending leaves it as it is.
 */
public class Orientation
	implements ITrafoView
{
	/** X axis */
	public static final int AxisX = 0;
	
	/** Y axis */
	public static final int AxisY = 1;
	
	/** Z axis */
	public static final int AxisZ = 2;
	
	/** The trafo. */
	protected OrientationTrafo trafo;
	
	/** The patient space trafo of the current stack. */
	protected PatientSpaceTrafo psTrafo;
		
	public Orientation(OrientationTrafo trafo, TrafoStack stack) {
		
		this.trafo = trafo;
		// The patient space trafo is taken once here; a stack whose patient space trafo is
		// replaced later is not seen by this view.
		this.psTrafo = stack.getPatientSpaceTrafo();
	}
	
	/**
	 * Returns the orientation.
	 *
	 * @return the orientation matrix
	 */
	public Matrix4d getOrientation() {		
		return trafo.getOrientation();
	}
	
	/**
	 * Sets an anatomical orientation.
	 *
	 * @param right the right dimension
	 * @param bottom the bottom dimension
	 */
	public void setOrientation(char right, char bottom) {
		
		// take care: the resulting trafo must fulfill right handed axis orientation.
		trafo.setOrientation(right, bottom, psTrafo);
	}
	
	/**
	 * Sets an anatomical orientation corresponding to that given in patient info of a displayset view.
	 *
	 * @param displaySetPatientOrientation the image orientation of a displayset
	 */
	public void setOrientation(String[] displaySetPatientOrientation) {
		
		// A null array is ignored; the array must hold at least two non-empty values, else
		// indexing or charAt throws.
		if(displaySetPatientOrientation == null)
			return;
		
		// only the first char of each value is used
		this.setOrientation(displaySetPatientOrientation[0].charAt(0), displaySetPatientOrientation[1].charAt(0));
	}

	/**
	 * Flips the orientation of the patient volume. The view of the volume will change accordingly.
	 *
	 * @param axis A axis in patient space. Possible values are AxisX, AxisY and AxisZ.
	 */
	public void flipOrientation(int axis) {
		
		trafo.flipOrientation(axis);
	}
	
	public void blend(TrafoStack prevStack, TrafoStack nextStack, TrafoStack prevPrevStack, TrafoStack nextNextStack,
			ITrafoView prev, ITrafoView next, double factor)
	{}
}
