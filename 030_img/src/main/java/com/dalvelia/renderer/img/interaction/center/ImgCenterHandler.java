package com.dalvelia.renderer.img.interaction.center;

import com.dalvelia.renderer.img.trafo.trans.ImageSpaceTranslation;
import com.dalvelia.renderer.interaction.InteractionHandlerMapped;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;
import com.dalvelia.renderer.trafo.TrafoStack;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

/**
 * Single-click handler that re-centres the image on the clicked point by adjusting the image-space
 * translation.
 */
public class ImgCenterHandler extends InteractionHandlerMapped {

	protected ITrafoStackProvider ren;
	protected TrafoStack tStack;
	protected ImageSpaceTranslation imgTrans;
	
	public ImgCenterHandler(ITrafoStackProvider ren, String chan, int dsNr) {
		super(chan, dsNr);
		this.ren = ren;
		this.tStack = ren.getTrafoStack();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected boolean initialize() {
		// Returns false when the stack offers no "img.trans" view, so single() can assume imgTrans
		// is set.
		imgTrans = (ImageSpaceTranslation) tStack.createTrafoView("img.trans");
		if (imgTrans != null) return true;
		else return false;
	}

	@Override
	public Update single(int xCoord, int yCoord, int xTicks, int yTicks, int zTicks) {
		// NOTE: the image translation of the transformation stack is just an offset in the display and does not affect interaction handlers
		Point3d dispPt = new Point3d(xCoord, yCoord, 0);
		// The click point is mapped from the client's (local) view to display pixels before
		// measuring its offset from the display centre.
		tStack.getLocalSpaceTrafo().getLocalToDisplay().transform(dispPt);
		Point3d handlePt = new Point3d(tStack.getDispWidth()*0.5, tStack.getDispHeight()*0.5, 0);
		Vector2d off = new Vector2d(dispPt.x, dispPt.y);
		off.x -= handlePt.x;
		off.y -= handlePt.y;
		Vector2d dispOff = imgTrans.getDisplaySpaceOffset();
		// The new offset is the current offset minus the click's distance from centre, which moves
		// the clicked point to the centre. Example: an offset of (0,0) and a click 30 px right of
		// centre give an offset of (-30,0).
		off.x = dispOff.x - off.x;
		off.y = dispOff.y - off.y;
		
		// do not update if screen hasn't changed for whatever reason
		if (off.lengthSquared() < 1.0e-4) return Update.None;
		
		// Changes below a squared length of 1.0e-4 return early, so the stack is updated and
		// linked views refresh only on a real shift.
		imgTrans.setDisplaySpaceOffset(off);
		ren.tStackUpdated();
		return Update.Linked;
	}
}
