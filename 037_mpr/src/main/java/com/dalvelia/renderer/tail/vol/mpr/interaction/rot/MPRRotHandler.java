/*
 * Turns a mouse drag into an MPR rotation. initialize fetches the translation and rotation views
 * from the shared transform stack and must succeed before start or progress. start centers the
 * rotation on the translation center and records the press point. progress rebuilds a trackball
 * rotation from the total drag and notifies the renderer.
 */
package com.dalvelia.renderer.tail.vol.mpr.interaction.rot;

import com.dalvelia.renderer.interaction.InteractionHandler;
import com.dalvelia.renderer.tail.vol.mpr.trafo.rot.MPRRotation;
import com.dalvelia.renderer.tail.vol.mpr.trafo.trans.MPRTranslation;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;

/**
 * Interaction handler for MPR rotation.
 *
 */
public class MPRRotHandler extends InteractionHandler {
	
	protected ITrafoStackProvider ren;
	protected TrafoStack tStack;
	
	protected MPRRotation objRot;
	protected MPRTranslation objTrans;

	protected TrackballRotation trackball;
	
	/**
	 * Press point recorded by start; each progress measures from here, so the rotation is relative
	 * to the press, not to the last move.
	 */
	protected int initialXCoord, initialYCoord;
	
	public MPRRotHandler(ITrafoStackProvider ren) {
		this.trackball = new TrackballRotation();
		this.ren = ren;
		this.tStack = ren.getTrafoStack();
	}

	@Override
	protected boolean initialize() {
		objTrans = (MPRTranslation) tStack.createTrafoView("vol.mpr.trans");
		objRot = (MPRRotation) tStack.createTrafoView("vol.mpr.rot");
		if ( objTrans == null || objRot == null ) {
			return false;
		}
		return true;
	}
	
	@Override
	public Update start(int xCoord, int yCoord) {
		synchronized ( tStack ) {
			objRot.setRotationCenterObj(objTrans.getCenterObj());
			
			initialXCoord = xCoord;
			initialYCoord = yCoord;
						
			return Update.None;
		}
	}

	@Override
	public Update progress(int xCoord, int yCoord) {
		synchronized ( objRot.getLinker() ) {
			synchronized ( tStack ) {
				int wi = tStack.getDispWidth();
				int hi = tStack.getDispHeight();
				
				//Start rotation
				float[] q = new float[16];
				Matrix4d m = new Matrix4d();
				float p1x = 0, p1y = 0, p2x, p2y;
	
				// Drag offset in units of half the display; e.g. 200 px right on a 400 px wide
				// display gives p2x = 1.0, with p1 fixed at the origin.
				p2x = (float)((xCoord-initialXCoord)/(wi*0.5));
				p2y = (float)((yCoord-initialYCoord)/(hi*0.5));

				trackball.computeRotation(q, p1x, p1y, p2x, p2y);
				trackball.build_rotmatrix(m, q);
	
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
