package com.dalvelia.renderer.img.trafo.orientation;

import com.dalvelia.renderer.patientspace.IPatientSpaceInfo;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.patientspace.PatientSpaceUtils;
import com.dalvelia.renderer.trafo.ITrafo;
import com.dalvelia.renderer.trafo.ITrafoView;
import com.dalvelia.renderer.trafo.MatrixFormatter;
import com.dalvelia.renderer.trafo.Trafo;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

/**
 * Orientates an object.
 */
public abstract class OrientationTrafo
	extends Trafo
{	
	/** The orientation matrix. */
	protected Matrix4d trafo;
	
	/**
	 * The orientation starts as the identity.
	 */
	public OrientationTrafo(String id) {	
		super(id);
		trafo = new Matrix4d();
		trafo.setIdentity();
	}

	@Override
	public ITrafoView createTrafoView(TrafoStack stack) {		
		return new Orientation(this, stack);
	}
	
	/**
	 * Returns the orientation.
	 *
	 * @return the orientation matrix
	 */
	public Matrix4d getOrientation() {
		return trafo;
	}
	
	/**
	 * Sets an anatomical orientation.
	 *
	 * @param right the right dimension
	 * @param bottom the bottom dimension
	 * @param psTrafo The actual patient space trafo.
	 */
	public void setOrientation(char right, char bottom, PatientSpaceTrafo psTrafo) {		
		
		// take care: The resulting trafo must fulfill right handed axis orientation.
		
		Matrix4d da2pa = psTrafo.getDataToPatient();

		// dataspace axes
				
		Vector3d vX = new Vector3d(1,0,0);		
		// The data axes are taken in patient space and normalized, so scaling in the data to
		// patient trafo does not affect the orientation.
		da2pa.transform(vX);
		vX.normalize();
		
		Vector3d vY = new Vector3d(0,1,0);
		da2pa.transform(vY);
		vY.normalize();
		
		Vector3d vZ = new Vector3d(0,0,1);
		da2pa.transform(vZ);
		vZ.normalize();
		
		// work coordinates
		
		Vector3d wX = PatientSpaceUtils.mapAnatomicalOrientation(right);		
		Vector3d wY = PatientSpaceUtils.mapAnatomicalOrientation(bottom);
		Vector3d wZ = new Vector3d();
		
		// The subclass may change wX and wY in place before wZ is filled in.
		this.project(wX, wY, wZ, vZ);
		
		// wXYZ to vXYZ
		
		Matrix3d w = new Matrix3d();
		// Rows of w are the work axes and columns of v the data axes, so w times v gives the data
		// axes in work coordinates.
		w.m00 = wX.x; w.m01 = wX.y; w.m02 = wX.z;
		w.m10 = wY.x; w.m11 = wY.y; w.m12 = wY.z;
		w.m20 = wZ.x; w.m21 = wZ.y; w.m22 = wZ.z;
		
		Matrix3d v = new Matrix3d();
		v.m00 = vX.x; v.m01 = vY.x; v.m02 = vZ.x;
		v.m10 = vX.y; v.m11 = vY.y; v.m12 = vZ.y;
		v.m20 = vX.z; v.m21 = vY.z; v.m22 = vZ.z;		

		w.mul(v);
	
		trafo.set(w);
		
		// A higher ticket tells users of the stack that the matrix has changed.
		ticket++;
	}
	
	protected abstract void project(Vector3d wX, Vector3d wY, Vector3d wZ, Vector3d vZ);

	/**
	 * Flips the orientation of the patient volume. The view of the volume will change accordingly.
	 *
	 * @param axis A axis in patient space. Possible values are AxisX, AxisY and AxisZ.
	 */
	public void flipOrientation(int axis) {
		
		Vector4d col = new Vector4d();
		// axis must be 0, 1 or 2; negating that column mirrors the view along that patient axis.
		trafo.getColumn(axis, col);
		col.scale(-1.0);
		trafo.setColumn(axis, col);
		
		// A higher ticket tells users of the stack that the matrix has changed.
		ticket++;
	}
	
	public void resizeDisplay(int width, int heigth, IPatientSpaceInfo displayedData) {		
	}
	
	@Override
	public Matrix4d getMatrix(Matrix4d prior) {		
				
		// prior is changed in place and also returned.
		prior.mul(trafo);
		
		return prior;
	}
	
	public String toString() {
		
		return "Orientation " + MatrixFormatter.toString(trafo);
	}
	
	@Override
	public ITrafo clone() 
		throws CloneNotSupportedException 
	{		
		OrientationTrafo c = (OrientationTrafo) super.clone();
		c.trafo = (Matrix4d) this.trafo.clone();
		return c;
	}

}
