/*
 * Keeps an in-plane rotation as two matrices. accumulatedRotation holds rotations already finished
 * about earlier centers, and currentRotation holds the rotation by rotAngle about the present
 * center. getMatrix applies them as in · current · accumulated. Changing the center folds the
 * current matrix into the accumulated one and restarts the angle at zero. Setting an angle
 * rebuilds only currentRotation. Each real change bumps the ticket.
 */
package com.dalvelia.renderer.img.trafo.rot;

import com.dalvelia.renderer.patientspace.IPatientSpaceInfo;
import com.dalvelia.renderer.trafo.ITrafo;
import com.dalvelia.renderer.trafo.ITrafoView;
import com.dalvelia.renderer.trafo.MatrixFormatter;
import com.dalvelia.renderer.trafo.Trafo;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

public class ImageSpaceRotationTrafo extends Trafo {
	
	protected Matrix4d accumulatedRotation;
	protected Matrix4d currentRotation;
	protected Point2d rotCenter = new Point2d();
	protected Point2d rotCenterPreMul = new Point2d();
	/** rotation angle in rad */
	protected double rotAngle;

	
	public ImageSpaceRotationTrafo(String id) {
		super(id);
		accumulatedRotation = new Matrix4d();
		accumulatedRotation.setIdentity();
		currentRotation = new Matrix4d();
		currentRotation.setIdentity();
	}

	public ITrafoView createTrafoView(TrafoStack stack) {
		return new ImageSpaceRotation(this, stack);
	}

	public void setRotationCenter(Point2d center, Point2d centerPreMul) {
		if(rotCenter.x != center.x || rotCenter.y != center.y){

			rotCenter.x = center.x;
			rotCenter.y = center.y;
			rotCenterPreMul.x = centerPreMul.x;
			rotCenterPreMul.y = centerPreMul.y;

			// The fold runs only when the center actually changes. current · accumulated matches
			// the order used in getMatrix, so the combined image stays the same while the angle
			// restarts at 0.
			Matrix4d tmp = new Matrix4d(currentRotation);
			tmp.mul(accumulatedRotation);
			accumulatedRotation = tmp;
			currentRotation.setIdentity();
			rotAngle = 0;

			ticket++;
		}
	}
	
	public Point2d getRotationCenter() {
		// Returns the stored point itself, so changes made by a caller change this trafo's center.
		return rotCenter;
	}
	
	public void setRotation(double angle, Matrix4d before) {
		if(rotAngle != angle){
			rotAngle = angle;
			// The center is carried through the accumulated rotation and then through the before
			// matrix, which puts the pivot p in the frame where the rotation is built.
			Point3d p = new Point3d(rotCenterPreMul.x, rotCenterPreMul.y, 0);
			double cos = Math.cos(rotAngle);
			double sin = Math.sin(rotAngle);

			Matrix4d beforeInv = new Matrix4d(before);
			beforeInv.invert();

			accumulatedRotation.transform(p);
			before.transform(p);

			Matrix4d transOrigin = new Matrix4d();
			transOrigin.setIdentity();
			transOrigin.m03 = -p.x;
			transOrigin.m13 = -p.y;

			// A positive angle turns counterclockwise in x/y: π/2 maps (1,0) to (0,1).
			Matrix4d rotation = new Matrix4d();
			rotation.setIdentity();
			rotation.m00 = cos;
			rotation.m01 = -sin;
			rotation.m10 = sin;
			rotation.m11 = cos;

			Matrix4d transBack = new Matrix4d();
			transBack.setIdentity();
			transBack.m03 = p.x;
			transBack.m13 = p.y;

			// Result is beforeInv · T(p) · R · T(−p) · before. The point is moved into the before
			// frame, rotated about p there, and mapped back. Example: with an identity before and
			// p = (10,0), the point (11,0) goes to (10,1) at π/2.
			Matrix4d result = new Matrix4d();
			result.setIdentity();
			result.mul(beforeInv);
			result.mul(transBack);
			result.mul(rotation);
			result.mul(transOrigin);
			result.mul(before);

			currentRotation.set(result);
			
			ticket++;
		}
	}
	
	public double getRotation() {
		return rotAngle;
	}

	public void resizeDisplay(int width, int height, IPatientSpaceInfo displayedData) {
		// nothing to do
	}

	public Matrix4d getMatrix(Matrix4d in) {
		in.mul(currentRotation);
		in.mul(accumulatedRotation);
		return in;
	}
	
	public void setMatrixes(Matrix4d accu, Matrix4d curr){
		// Copies are stored, so the caller's matrices stay independent of this trafo.
		accumulatedRotation = new Matrix4d(accu);
		currentRotation = new Matrix4d(curr);
		ticket++;
	}
	
	/**
	 * Deep-copies both matrices and both center points, so the clone's state is separate from this
	 * trafo's.
	 */
	public ITrafo clone() throws CloneNotSupportedException {
		ImageSpaceRotationTrafo c = (ImageSpaceRotationTrafo) super.clone();
		c.accumulatedRotation = (Matrix4d) accumulatedRotation.clone();
		c.currentRotation = (Matrix4d) currentRotation.clone();
		c.rotCenter = (Point2d) rotCenter.clone();
		c.rotCenterPreMul = (Point2d) rotCenterPreMul.clone();
		return c;
	}
	
	public void reset(boolean minimal) {
		super.reset(minimal);
		
		// Only the angle and the matrices are reset; rotCenter and rotCenterPreMul keep their
		// values.
		rotAngle = 0.0;
		accumulatedRotation.setIdentity();
		currentRotation.setIdentity();
	}
	
	public String toString() {
		return "ImageSpaceRot acc:"+MatrixFormatter.toString(accumulatedRotation)+" curr:"+MatrixFormatter.toString(currentRotation) +" ctr: "+rotCenter +" angle: "+rotAngle;
	}
}
