/*
 * Gives a trafo stack control over an ImageSpaceRotationTrafo. It converts rotation centers from
 * display or image coordinates and turns a rotation matrix into an angle. The view then hands the
 * results to the trafo together with stack matrices taken around the "img.trans" and "img.rot"
 * entries. blend interpolates the angle between two stacks along the shorter way around the
 * circle.
 */
package com.dalvelia.renderer.img.trafo.rot;

import com.dalvelia.renderer.trafo.ITrafoView;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class ImageSpaceRotation implements ITrafoView {
	
	protected ImageSpaceRotationTrafo trafo;
	protected TrafoStack stack;
	
	public ImageSpaceRotation(ImageSpaceRotationTrafo trafo, TrafoStack stack) {
		this.trafo = trafo;
		this.stack = stack;
	}

	public void setRotationCenterImg(Point2d center) {		
		// The trafo keeps both the given center and this transformed copy, and it uses the copy
		// when building the rotation.
		Matrix4d after = stack.getStackAfter("img.trans");		
		Point3d ctr = new Point3d(center.x, center.y, 0);
		after.transform(ctr);
		Point2d centerPreMul = new Point2d(ctr.x, ctr.y);
		trafo.setRotationCenter(center, centerPreMul);
	}	
	
	public void setRotationCenterDisp(double dispCenterX, double dispCenterY) {
		Matrix4d di2da = stack.getDisplayToData();
		Point3d ctr = new Point3d(dispCenterX, dispCenterY, 0);
		di2da.transform(ctr);
		Point2d center = new Point2d(ctr.x, ctr.y);
		setRotationCenterImg(center);
	}
	
	public Point2d getRotationCenter() {
		return trafo.getRotationCenter();
	}

	public void setRotation(double angle) {
		Matrix4d before = new Matrix4d(stack.getStackBefore("img.rot"));		
		trafo.setRotation(angle, before);
	}
	
	public void setRotation(Matrix4d rot) {
		Vector3d row = new Vector3d(1, 0, 0);
		rot.transform(row);			
		// Only the direction of the x axis is used: a 90° rotation maps (1,0,0) to (0,1,0), and
		// atan2(1, 0) gives π/2.
		double angle = Math.atan2(row.y, row.x);
		setRotation(angle);
	}	
	
	public double getRotation() {
		return trafo.getRotation();
	}
	
	public void apply(ITrafoView trafo) {
		ImageSpaceRotation t = (ImageSpaceRotation) trafo;
		this.trafo.setMatrixes(t.trafo.accumulatedRotation, t.trafo.currentRotation);
	}
	
	public void blend(TrafoStack prev, TrafoStack next, TrafoStack prevPrev, TrafoStack nextNext, ITrafoView mine, ITrafoView other, double w) {
		ImageSpaceRotationTrafo prevRot = (ImageSpaceRotationTrafo) prev.getTrafo("img.rot");
		double rotP = prevRot.getRotation();
		ImageSpaceRotationTrafo nextRot = (ImageSpaceRotationTrafo) next.getTrafo("img.rot");
		double rotN = nextRot.getRotation();
		// Example: rotP = 6.0 and rotN = 0.2 give rotN = 6.48 and a difference of 0.48, so the
		// angle goes from 6.0 toward 6.48. With rotP = 0.2 and rotN = 6.0 the difference is 5.8 >
		// π, so the step becomes (5.8 − 2π)·w, which is negative.
		if(rotN < rotP){
			rotN = rotN + (2.0 * Math.PI);
		}
		double rot;
		// blend along the shorter way around the circle
		if((rotN - rotP) > Math.PI){
			rot = (rotN - rotP - (2.0 * Math.PI)) * w; 
		} else {
			rot = (rotN - rotP) * w;
		}
		rot += rotP;
		Point2d orig = new Point2d(prev.getPatientSpaceTrafo().getXSize() / 2.0, prev.getPatientSpaceTrafo().getYSize() / 2.0);
		// The center is set first because a changed center folds the current rotation into the
		// accumulated one and resets the angle to 0. The image middle comes from the prev stack's
		// data size.
		setRotationCenterImg(orig);
		setRotation(rot);
	}
	
}
