/*
 * Moves this MPR view's center to a position broadcast from another display set. showPosition
 * filters events by sender and phase. setCenter maps the point into this trafo stack's frame of
 * reference, writes it to both the translation and the alignment trafo, and then tells the
 * renderer that the stack changed.
 */
package com.dalvelia.renderer.tail.vol.mpr.internal;

import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.renderer.livesync.LiveSyncVisualizer;
import com.dalvelia.renderer.tail.vol.mpr.MPRRenderer;
import com.dalvelia.renderer.tail.vol.mpr.trafo.align.MPRAlign;
import com.dalvelia.renderer.tail.vol.mpr.trafo.trans.MPRTranslation;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.thirdparty.vecmath.Point3dFoR;

public class LiveSyncVisualizerMPR extends LiveSyncVisualizer {
	
	protected MPRRenderer ren;
	protected TrafoStack tStack;
	protected MPRTranslation objTrans;
	protected MPRAlign objAlign;
	
	
	public LiveSyncVisualizerMPR (MPRRenderer ren) {
		this.ren = ren;
		tStack = ren.getTrafoStack();
		
		objTrans = (MPRTranslation)tStack.createTrafoView("vol.mpr.trans");
		objAlign = (MPRAlign)tStack.createTrafoView("vol.mpr.align");
//TODO decision if Vol here or in factory
	}

	
	public boolean showPosition(Object[] pl, EventDiscardInfo ed) {
		// Payload index 0 holds the sending display-set number and index 1 the Point3dFoR; events
		// from this renderer's own display set are ignored.
		int dsNr = (Integer)pl[0];
		if (dsNr == ren.getDisplaySetNr()) {
			return false;
		}
		
		if (ed == EventDiscardInfo.Start) {
			return setCenter((Point3dFoR)pl[1]);
		}
		if (ed == EventDiscardInfo.Progress) {
			return setCenter((Point3dFoR)pl[1]);
		}
		// End is acknowledged without moving the center again; any other phase returns false.
		if (ed == EventDiscardInfo.End) {
			return true;
		}
		
		return false;
	}
	
	protected boolean setCenter(Point3dFoR livePoint) {
		// A NaN x marks "no position" and leaves the view unchanged.
		if (Double.isNaN(livePoint.x)) return false;
		
		livePoint = checkFor(tStack, livePoint);
		if (livePoint == null) return false;  // no registration between the frames of reference
		
		objTrans.setCenterPat(livePoint, livePoint);
		objAlign.setCenterPat(livePoint, livePoint);
		ren.tStackUpdated();
		
		return true;
	}

}
