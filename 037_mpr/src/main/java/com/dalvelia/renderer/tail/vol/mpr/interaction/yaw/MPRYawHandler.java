/*
 * Rotates the MPR view within its plane by the angle the pointer sweeps around the view center
 * during a drag. handleStart turns the client's JSON pointer data into a start point, kept in
 * xStart/yStart, and handleProgress adds the drag offsets to that point. start records the center
 * in display space and the starting angle. Each progress call then builds a rotation from the
 * total angle since start and writes it to the rotation trafo. initialize must succeed before
 * start or progress runs, because both use the translation and rotation views it looks up.
 */
package com.dalvelia.renderer.tail.vol.mpr.interaction.yaw;

import com.dalvelia.renderer.interaction.IInteractionHandler;
import com.dalvelia.renderer.interaction.InteractionHandler;
import com.dalvelia.renderer.tail.vol.mpr.trafo.rot.MPRRotation;
import com.dalvelia.renderer.tail.vol.mpr.trafo.trans.MPRTranslation;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.json.JSONObject;

/**
 * Interaction handler that rotates the MPR view around its current center
 * by the angle swept by the pointer while dragging.
 */
public class MPRYawHandler extends InteractionHandler {
	protected ITrafoStackProvider ren;
	protected TrafoStack tStack;
	protected MPRRotation objRot;
	protected MPRTranslation objTrans;
	
	/**
	 * Angle in radians, from atan2, of the start point around the center; progress measures each
	 * rotation against it.
	 */
	protected double initialAngle;
	/**
	 * Center in display coordinates, computed once in start so the pivot stays fixed for the whole
	 * drag.
	 */
	protected double centerX;
	protected double centerY;
	
	protected int xStart;
	protected int yStart;

	public MPRYawHandler(ITrafoStackProvider ren) {
		this.ren = ren;
		tStack = ren.getTrafoStack();
	}

	
	@Override
	protected boolean initialize() {
		objTrans = (MPRTranslation)tStack.createTrafoView("vol.mpr.trans");
		objRot = (MPRRotation)tStack.createTrafoView("vol.mpr.rot");
		// Without both trafo views the handler cannot work, so it reports failure.
		if ((objTrans == null) || (objRot == null)) {
			return false;
		}
		
		return true;
	}
	
	
	
	protected Update handleStart (JSONObject o) {
		int xPos = o.getInt("xPos");
		int yPos = o.getInt("yPos");
		int xCtr = o.getInt("xCtr");
		int yCtr = o.getInt("yCtr");
		
		// Start point is the pointer's offset from the given center plus the payload's xStart,
		// e.g. xPos 120, xCtr 100, xStart 50 gives 70.
		xStart = (xPos - xCtr) + o.getInt("xStart");
		yStart = (yPos - yCtr) + o.getInt("yStart");
		
		return start(xStart, yStart);
	}
	
	protected Update handleProgress (JSONObject o) {
		// xDrag/yDrag are offsets from the start point, not absolute positions.
		return progress(xStart + o.getInt("xDrag"), yStart + o.getInt("yDrag"));
	}
	
	
	@Override
	public Update start(int xCoord, int yCoord) {
		synchronized(tStack) {
			// Copied so that transforming it to display space below leaves the translation's
			// center unchanged.
			Point3d centerObj = new Point3d(objTrans.getCenterObj());
			objRot.setRotationCenterObj(centerObj);
			tStack.getDataToDisplay().transform(centerObj);
			centerX = centerObj.x;
			centerY = centerObj.y;
			
			initialAngle = Math.atan2(yCoord - centerY, xCoord - centerX);
	        return Update.None;
		}
	}

	
	@Override
	public Update progress(int xCoord, int yCoord) {
		// Locks the linker before the trafo stack; start locks only the trafo stack.
		synchronized(objRot.getLinker()) {
			synchronized(tStack) {
				//angle swept around the center since the start
		        double currentAngle = Math.atan2(yCoord - centerY, xCoord - centerX);
		        // Not wrapped: crossing the ±pi seam of atan2 gives a value near ±2pi, which cos
		        // and sin treat as the same angle.
		        double deltaAngle = currentAngle - initialAngle;
		        // With heading and bank at zero the matrix below reduces to a rotation about z:
		        // m00 = m11 = cos(a), m10 = sin(a), m01 = -sin(a), m22 = 1; e.g. a sweep of +pi/2
		        // gives attitude -pi/2, so m01 = 1 and m10 = -1.
		        double heading = 0, attitude = -deltaAngle, bank = 0;	        
		        
		        Matrix4d m = new Matrix4d();
		        m.setIdentity();
		        
		        double ch = Math.cos(heading);
		        double sh = Math.sin(heading);
		        double ca = Math.cos(attitude);
		        double sa = Math.sin(attitude);
		        double cb = Math.cos(bank);
		        double sb = Math.sin(bank);
		 
		        m.m00 = ch * ca;
		        m.m01 = sh*sb - ch*sa*cb;
		        m.m02 = ch*sa*sb + sh*cb;
		        m.m10 = sa;
		        m.m11 = ca*cb;
		        m.m12 = -ca*sb;
		        m.m20 = -sh*ca;
		        m.m21 = sh*sa*cb + ch*sb;
		        m.m22 = -sh*sa*sb + ch*cb;
		        
	
		        // Built from the total angle since start, not a step increment, so lost progress
		        // events cause no drift.
		        objRot.setRotationMatrix(m);
		        ren.tStackUpdated();
		        return Update.Linked;
			}
		}
	}

	
	@Override
	public Update end() {
		return Update.Linked;
	}
	
}
