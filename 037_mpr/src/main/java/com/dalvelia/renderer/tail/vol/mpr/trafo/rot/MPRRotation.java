package com.dalvelia.renderer.tail.vol.mpr.trafo.rot;

import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.trafo.ITrafoView;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.thirdparty.vecmath.Point3dFoR;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

/**
 * the rotation of an MPR.<br><br>
 * 
 * If you rotate an MPR in interactive mode you do this relative to the current view.<br><br>
 * 
 * You can either specify the rotation with linking (see getRotation() and 
 * setRotationMatrix())<br>
 * or
 * do it without linking (see setRotationMatrixUnlinked()).<br><br>
 * 
 * To easily specify rotations in relation to the current display you can use the
 * convenience method setRotationMatrixUnlinked()
 */
public class MPRRotation implements ITrafoView {

	protected MPRRotationTrafo trafo;
	
	/** current MPR stack */
	protected TrafoStack tStack;
	
	public MPRRotation( MPRRotationTrafo trafo, TrafoStack tStack ) {		
		this.trafo = trafo;
		this.tStack = tStack;		
	}
	
	public TrafoLinker getLinker() {
		return trafo.getLinker();
	}
	
	/** 
	 * set rotation center in display coords. The third display coord is ignored (z=0). The center
	 * is passed to all linked trafos.<br>
	 * Use this in the discrete Renderer Request phase, not the mouse listener directly. Otherwise you might
	 * not be in the same tread and inconsistencies can arise (update  of center does not appear, change of
	 * center on one linked trafo is not reflected in others).
	 */
	public void setRotationCenterDisp( double dispCenterX, double dispCenterY ) {
		Matrix4d di2pa = tStack.getDisplayToPatient();
		Point3dFoR ctr = new Point3dFoR( dispCenterX, dispCenterY, 0, tStack.getPatientSpaceTrafo().getFoRUid());
		di2pa.transform( ctr );
		
		trafo.getLinker().setRotationCenterPat( ctr );
	}

	/** 
	 * set rotation center in data coords. Takes linking into
	 * account.<br>
	 * Use this in the discrete Renderer Request phase, not the mouse listener directly. Otherwise you might
	 * not be in the same tread and inconsistencies can arise (update  of center does not appear, change of
	 * center on one linked trafo is not reflected in others).
	 */
	public void setRotationCenterObj( Point3d center ) {
		Matrix4d da2pa = tStack.getPatientSpaceTrafo().getDataToPatient();
		Point3dFoR centerPat = new Point3dFoR( center, tStack.getPatientSpaceTrafo().getFoRUid());
		da2pa.transform( centerPat );
		if ( trafo.getLinker().isLinked()) {
			trafo.getLinker().setRotationCenterPat( centerPat );
		} else {
			setRotationCenterPatInt( trafo, tStack, centerPat );
			
		}
	}
	
	/** 
	 * set rotation center in data coords. Ignores linking.
	 */
	public void setRotationCenterObjUnlinked( Point3d center ) {
		Matrix4d da2pa = tStack.getPatientSpaceTrafo().getDataToPatient();
		Point3dFoR centerPat = new Point3dFoR( center, tStack.getPatientSpaceTrafo().getFoRUid());
		da2pa.transform( centerPat );
		setRotationCenterPatInt( trafo, tStack, centerPat );
	}

	/** static internal implementation */
	static void setRotationCenterPatInt( MPRRotationTrafo trafo, TrafoStack stack, Point3d center ) {
		Point3d centerObj = new Point3d(center);
		Matrix4d pa2da = stack.getPatientSpaceTrafo().getPatientToData();
		pa2da.transform( centerObj );
		trafo.setRotationCenter(centerObj);
	}

	public Point3d getRotationCenter() {
		return trafo.getRotationCenter();
	}
	
	/** 
	 * standard implementation for specifying the rotation. Uses compute().<br>
	 * Use this in the discrete Renderer Request phase, not the mouse listener directly. Otherwise you might
	 * not be in the same tread and inconsistencies can arise (update  of center does not appear, change of
	 * center on one linked trafo is not reflected in others).
	 */
	public void setRotationMatrix( Matrix4d mat ) {
		
		// The stack before this trafo maps data space into the space the display matrix refers to;
		// compute() conjugates the display-relative matrix back into this trafo's input space.
		Matrix4d before = tStack.getStackBefore( "vol.mpr.rot" );
		Point3d rotCenter = trafo.getRotationCenter();
		// The result replaces the current rotation; setRotationCenter later folds it into the
		// accumulated rotation.
		Matrix4d rot = compute( mat, before, trafo.accumulatedRotation, rotCenter );
		// With links, the linker forwards the matrix to every registered trafo, including this
		// one, each transformed into its own stack.
		if ( trafo.getLinker().isLinked()) {
			trafo.getLinker().setRotationMatrix( rot, tStack );
		} else {
			setRotationMatrixInt( trafo, tStack, rot );
		} 
	}

	/** 
	 * semi-convenience implementation for specifying the rotation. Uses compute().<br>
	 * Use this in the discrete Renderer Request phase, not the mouse listener directly. Otherwise you might
	 * not be in the same tread and inconsistencies can arise (update  of center does not appear, change of
	 * center on one linked trafo is not reflected in others).<br>
	 * The matrix specified here is in relation to the current display. Linking is ignored.
	 */
	public void setRotationMatrixUnlinked( Matrix4d mat ) {
		Matrix4d before = tStack.getStackBefore( "vol.mpr.rot" );
		Point3d rotCenter = trafo.getRotationCenter();
		Matrix4d rot = compute( mat, before, trafo.accumulatedRotation, rotCenter );
		setRotationMatrixInt( trafo, tStack, rot );
	}

	/** 
	 * static internal implementation. no linking. Simply transfer to the trafo.<br>
	 * Part of rotation / linking contract.
	 */
	public static void setRotationMatrixInt( MPRRotationTrafo trafo, TrafoStack tStack, Matrix4d mat ) {
		trafo.setRotationMatrix( mat, tStack.getDataToDisplay(), tStack.getDisplayToData());		
	}	

	/**
	 * Rotate around the rotation center, taken into the space after before and accu.<br>
	 * result = accuInv * beforeInv * transBack * rot * transOrigin * before * accu
	 */
	protected Matrix4d compute( Matrix4d rot, Matrix4d before, Matrix4d accu, Point3d rotCenter ) {

		Matrix4d beforeInv = new Matrix4d(before);
		beforeInv.invert();
		
		Matrix4d accInv = new Matrix4d(accu);
		accInv.invert();

		// set the rotation center
		Point3d p = new Point3d(rotCenter);
		// The center is carried through accu and then before, the same order in which those
		// matrices sit on the right of the product below.
		accu.transform(p);
		before.transform(p);

		Matrix4d transOrigin = new Matrix4d();
		transOrigin.setIdentity();
		transOrigin.m03 = -p.x;
		transOrigin.m13 = -p.y;
		transOrigin.m23 = -p.z;

		Matrix4d transBack = new Matrix4d();
		transBack.setIdentity();
		transBack.m03 = p.x;
		transBack.m13 = p.y;
		transBack.m23 = p.z;

		// Read right to left: a point goes through accu and before, is shifted so the center sits
		// at the origin, rotated, shifted back, then mapped back by the inverses.
		Matrix4d result = new Matrix4d();
		// With rot the identity, the product collapses to the identity, since each factor meets
		// its inverse.
		result.setIdentity();
		result.mul(accInv);
		result.mul(beforeInv);
		result.mul(transBack);
		result.mul(rot);
		result.mul(transOrigin);
		result.mul(before);
		result.mul(accu);

		return result;
	}

	public Matrix4d getRotation() {
		// The inverted before and accu are passed to compute(), so the conjugation runs the other
		// way and turns the stored rotation back into display-relative form.
		Matrix4d result = new Matrix4d( tStack.getStackBefore( "vol.mpr.rot" ));
		Matrix4d accu = new Matrix4d( getAccuRot());
		Point3d rotCenter = new Point3d(trafo.getRotationCenter());
		result.invert();
		accu.invert();
		
		return compute( trafo.getCurrRot(), result, accu, rotCenter) ;
	}

	public Matrix4d getAccuRot() {
		return trafo.getAccuRot();
	}
	
	public Matrix4d getCurrRot() {
		return trafo.getCurrRot();
	}
	
	/** 
	 * get points for debugging.
	 */
	public Point3d[] getDebugPoints() {
		return trafo.getDebugPoints();
	}
	
	/** only forwarded for debugging to report better error message in Trafo/GL separation */
	public void setRendererId( String id ) {
		trafo.dbgRenId = id;
	}
	
	/**
	 * Interpolates this trafo's rotation between the prev and next keyframe stacks; factor runs
	 * from 0 (prev) to 1 (next), and the outer stacks may be null.
	 */
	public void blend(TrafoStack prevStack, TrafoStack nextStack, TrafoStack prevPrevStack, TrafoStack nextNextStack, ITrafoView prev, ITrafoView next, double factor) {
		// blend the 2 current rotation matrices, smoothed with the neighbouring rotations; they are
		// taken behind the stack before this trafo, where they are rotations (voxels need not be cubes)
		Matrix4d before = tStack.getStackBefore( "vol.mpr.rot" );
		Matrix4d beforeInv = new Matrix4d(before);
		beforeInv.invert();
		MPRRotationTrafo trafoPrev = (MPRRotationTrafo) prevStack.getTrafo("vol.mpr.rot");
		Matrix4d matrixPrev = new Matrix4d(before);
		matrixPrev.mul(trafoPrev.getCurrRot());
		matrixPrev.mul(beforeInv);
		MPRRotationTrafo trafoNext = (MPRRotationTrafo) nextStack.getTrafo("vol.mpr.rot");
		Matrix4d matrixNext = new Matrix4d(before);
		matrixNext.mul(trafoNext.getCurrRot());
		matrixNext.mul(beforeInv);
		
		Quat4d prevQuat = new Quat4d();
		prevQuat.set(matrixPrev);
		Quat4d nextQuat = new Quat4d();
		nextQuat.set(matrixNext);		
		Quat4d currentRotationQuat;
		
		Matrix4d matrixCurrentRotation = new Matrix4d(matrixNext);
		Matrix4d matrixPrevInv = new Matrix4d(matrixPrev);
		matrixPrevInv.invert();
		// The rotation leading from prev to next; its quaternion axis decides both the smoothing
		// and how the center is found.
		matrixCurrentRotation.mul(matrixPrevInv);
	
		currentRotationQuat = new Quat4d();
		currentRotationQuat.set(matrixCurrentRotation);
		// The vector part of a unit quaternion is axis * sin(angle/2) and sin = sqrt(1 - w^2);
		// when it is 0 there is no rotation, so the axis is left as a zero vector instead of
		// dividing by zero.
		double sqc = Math.sqrt(1-currentRotationQuat.w*currentRotationQuat.w);
		Vector3d currentRotationAxis = new Vector3d(sqc == 0 ? 0:currentRotationQuat.x/sqc, sqc == 0 ? 0:currentRotationQuat.y/sqc, sqc == 0 ? 0:currentRotationQuat.z/sqc);

		double smoothingFactorStart = 1.0;
		double smoothingFactorEnd = 1.0;
		if(prevPrevStack != null) {
			smoothingFactorStart = getPrevSmoothingFactor(matrixPrev, prevPrevStack, currentRotationAxis);
		}
		if(nextNextStack != null) {
			smoothingFactorEnd = getNextSmoothingFactor(matrixNext, nextNextStack, currentRotationAxis);
		}
		
		// Each end factor lies between 1 and 2 (2 minus |cos| of the angle between axes); it is
		// mixed linearly across the blend.
		double smoothingFactor = smoothingFactorStart *(1-factor) + smoothingFactorEnd*factor;
		// Ease curve symmetric about 0.5: with s = 2 and factor 0.25, 2^2/2 * 0.25^2 = 0.125; at
		// factor 0.5 it is always 0.5, and s = 1 gives plain linear timing.
		double smoothedFactor = Math.pow(2,smoothingFactor) / 2 * Math.pow( 0.5-Math.abs(factor-0.5), smoothingFactor);
		if(factor > 0.5) {
			smoothedFactor = 1-smoothedFactor;
		}	
		
		prevQuat.interpolate(nextQuat,smoothedFactor);
				
		Matrix4d blendedMatrix = new Matrix4d();
		blendedMatrix.set(prevQuat);
		
		// The blend turns about the volume center, as the key frames do (SecondaryReCapture).
		PatientSpaceTrafo pTra = tStack.getPatientSpaceTrafo();
		Point3d currRotationCenter = new Point3d(pTra.getXSize()*0.5, pTra.getYSize()*0.5, pTra.getZSize()*0.5);
		Matrix4d identity = new Matrix4d();
		identity.setIdentity();
		blendedMatrix = compute(blendedMatrix, before, identity, currRotationCenter);
		
	    // setRotationCenterObjUnlinked folds the current rotation into accu; the blended matrix
	    // is the whole rotation, so accu starts anew.
	    setRotationCenterObjUnlinked(currRotationCenter);
	    trafo.accumulatedRotation.setIdentity();
		trafo.setRotationMatrix( blendedMatrix, tStack.getDataToDisplay(), tStack.getDisplayToData());
	}
	
	
    protected double getPrevSmoothingFactor(Matrix4d matrixPrev, TrafoStack prevPrevStack, Vector3d currentRotationAxis) {
		MPRRotationTrafo trafoPrevPrev = (MPRRotationTrafo) prevPrevStack.getTrafo("vol.mpr.rot");
		return getSmoothingFactor(matrixPrev, trafoPrevPrev.getRotation(), currentRotationAxis);
    }

    
	protected double getNextSmoothingFactor(Matrix4d matrixNext, TrafoStack nextNextStack, Vector3d currentRotationAxis) {
		MPRRotationTrafo trafoNextNext = (MPRRotationTrafo) nextNextStack.getTrafo("vol.mpr.rot");
		return getSmoothingFactor(matrixNext, trafoNextNext.getRotation(), currentRotationAxis);
	}
    
    protected double getSmoothingFactor(Matrix4d matrixNext, Matrix4d matrixNextNext, Vector3d currentRotationAxis) {
		Matrix4d matrixNextCopy = new Matrix4d(matrixNext);
		Matrix4d matrixNextNextCopy = new Matrix4d(matrixNextNext);
		matrixNextCopy.invert();
		matrixNextNextCopy.mul(matrixNextCopy);
		Quat4d nextRotationQuat = new Quat4d();
		nextRotationQuat.set(matrixNextNextCopy);
		double sqnext = Math.sqrt(1-nextRotationQuat.w*nextRotationQuat.w);
		Vector3d nextRotationAxis = new Vector3d(sqnext == 0 ? 0:nextRotationQuat.x/sqnext, sqnext == 0 ? 0:nextRotationQuat.y/sqnext, sqnext == 0 ? 0:nextRotationQuat.z/sqnext);
		// Gives 1 for parallel axes and 2 for perpendicular or zero axes; larger values flatten
		// the ease in the middle of the blend.
		return (2 - Math.abs(currentRotationAxis.dot(nextRotationAxis)));
    }

}
