package com.dalvelia.renderer.img.localspace;

import com.dalvelia.renderer.img.trafo.trans.ImageSpaceTranslation;
import com.dalvelia.renderer.img.trafo.zoom.ImageSpaceZoom;
import com.dalvelia.renderer.localspace.LocalSpaceTrafo;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

public class ImageLocalSpaceTrafo extends LocalSpaceTrafo {

	/*-------------------------------------------------------------------------
	 * M E T H O D S
	 -------------------------------------------------------------------------*/	
	public void applyTo(TrafoStack tStack) {
		// A zero ticket means no local change is pending, so nothing is applied.
		if (localTicket == 0) return;

		// get target trafos
		ImageSpaceTranslation imgTrans = (ImageSpaceTranslation)tStack.createTrafoView("img.trans");
		ImageSpaceZoom imgZoom = (ImageSpaceZoom)tStack.createTrafoView("img.zoom");
		
		// compute target trafos
		validate();
		// The accumulated zoom must be current before it is inverted below.
		doAccu();

		// get translation parameters
		Vector2d iTrans = imgTrans.getDisplaySpaceOffset();
		Vector2d lTrans = getDisplaySpaceOffset();

		// zoom and translation parameters are defined with respect to display space
		// in order to translate correctly in the zoomed and possibly rotated coordinate system
		// the effect of the zooming on the displacement has to be computed
		synchronized (tStack) {
			// The local offset is in display space; mapping it through the inverse zoom gives the
			// shift in the zoomed and possibly rotated image system, e.g. zoom 2 turns a 10 pixel
			// drag into 5.
			Matrix4d accumulatedZoomInv = new Matrix4d(accumulatedZoom);
				// works only if zoom is valid, i.e. passes valid()
			Vector3d shift = new Vector3d(lTrans.x, lTrans.y, 0);
			accumulatedZoomInv.invert();
			accumulatedZoomInv.transform(shift);
			imgTrans.setDisplaySpaceOffset(new Vector2d(iTrans.x + shift.x, iTrans.y + shift.y), true);
	
			// For a scale s with translation t, the fixed point is c = t/(1-s), e.g. s=2, t=-100
			// gives c=100; at s=1 this would divide by zero, hence the check.
			if (accumulatedZoom.m00 != 1 && accumulatedZoom.m11 != 1) {
				double xCtr = accumulatedZoom.m03 / (1 - accumulatedZoom.m00);
				double yCtr = accumulatedZoom.m13 / (1 - accumulatedZoom.m11);
				imgZoom.doAccu();
					// do accu before to get validate right: now we just want validate to check for center modification
				imgZoom.setZoomCenterDisp(xCtr, yCtr, true);
				imgZoom.setZoomFactor(accumulatedZoom.m00, true);
				imgZoom.getMatrix();
					// we force computation of the trafo to get the animations dropped into place
				imgZoom.doAccu();
			}
		}
		
		// reset the local trafo
		reset();
	}
}
