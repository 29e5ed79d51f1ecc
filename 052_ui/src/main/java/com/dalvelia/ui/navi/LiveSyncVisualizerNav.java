/*
 * Picks which renderer in a NavigationHandler's list lies nearest a live-sync position sent by
 * another dataset. Nearness is the absolute z after the patient-to-display transform. The first
 * search scans every renderer and feeds each transformed point to an OptiCheck. If consecutive z
 * steps turn out uniform, later calls use findOptimized, which walks out from the current
 * navigation index and stops once distance grows. The cached optimizeable flag persists across
 * calls; the result is a renderer index or -1.
 */
package com.dalvelia.ui.navi;

import com.dalvelia.event.EventDiscardInfo;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.livesync.LiveSyncVisualizer;
import com.dalvelia.renderer.trafo.ITrafoStackProvider;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.thirdparty.vecmath.Point3dFoR;

import java.util.List;

import javax.vecmath.Point3d;

public class LiveSyncVisualizerNav extends LiveSyncVisualizer {

	
	protected NavigationHandler naviHan;
	protected Boolean optimizeable = null;
	
	
	public LiveSyncVisualizerNav(NavigationHandler naviHan) {
		this.naviHan = naviHan;
	}
	
	
	public int showPosition(Object[] pl, EventDiscardInfo ed) {
		
		// Payload slot 0 is the sending dataset's number; positions from this handler's own
		// dataset, or a list of at most one renderer, yield -1.
		int dsNr = (Integer) pl[0];
		if (dsNr == naviHan.dsNr) return -1;
		
		if (naviHan.allRenderer.size() <= 1) return -1;

		// Start and Progress both recenter; End and any other phase fall through to -1.
		if (ed == EventDiscardInfo.Start) {
			return setCenter((Point3dFoR) pl[1]);
		}
		else if (ed == EventDiscardInfo.Progress) {
			return setCenter((Point3dFoR) pl[1]);
		}
		else if (ed == EventDiscardInfo.End) {
			EventDiscardInfo info = EventDiscardInfo.End;
		}
		
		return -1;
	}
	
	

	protected int setCenter(Point3dFoR livePoint) {
		
		List<? extends IRenderer> rens = naviHan.allRenderer;
		
		// Null means no search has run yet; this first call does a full scan and records whether
		// the cheap search can be used from now on.
		if (optimizeable == null) {
			
			OptiCheck chk = new OptiCheck();
			int minIdx = findRegular(rens, livePoint, chk);
			optimizeable = chk.isOptimizable();
			
			return minIdx;
		}
		
		else if (optimizeable) {
			return findOptimized(rens, livePoint);
		}
		
		else {
			return findRegular(rens, livePoint, null);
		}
	}
	
	
	/**
	 * Tracks the z of consecutive points and the largest difference between consecutive z steps;
	 * e.g. z values 0, 2, 4, 6 give steps 2, 2, 2, so maxDelta is 0 and the list counts as
	 * optimizable.
	 */
	protected class OptiCheck {
		
		protected double lastZ = Double.MAX_VALUE;
		protected double lastD = Double.MAX_VALUE;
		protected double maxDelta = -1;
		
		public void check(Point3d pt) {
			
			// Double.MAX_VALUE marks "not yet seen", so the first point only sets lastZ and the
			// second only sets the first step.
			if (lastZ == Double.MAX_VALUE) {
				// first position
				lastZ = pt.z;
			}
			
			else if (lastD == Double.MAX_VALUE) {
				// second position
				lastD = pt.z - lastZ;
				lastZ = pt.z;
			}
			
			else {
				double currD = pt.z - lastZ;
				double delta = Math.abs(lastD - currD);
				if (delta > maxDelta) maxDelta = delta;
				lastZ = pt.z;
				lastD = currD;
			}
		}
		
		
		public boolean isOptimizable() {
			// With fewer than three checked points maxDelta stays -1, so this returns false.
			if (maxDelta >= 0 && maxDelta < 0.0001) return true;
			return false;
		}
		
	}
	

	protected int findRegular(List<? extends IRenderer> rens, Point3dFoR livePoint, OptiCheck chk) {
		
		double minVal = Double.MAX_VALUE;
		int minIdx = -1;
		Point3d testPoint = new Point3d();
		
		for (int i=0; i < rens.size(); i++) {
			IRenderer ren = rens.get(i);
			ITrafoStackProvider tStackProv = ren.getTrafoStackProvider();
			if (tStackProv != null) {
				TrafoStack tStack = tStackProv.getTrafoStack();
				// Renderers for which checkFor gives null are skipped and neither compete nor feed
				// the check.
				Point3dFoR r = checkFor(tStack, livePoint);
				if (r == null) continue;  // no position for this renderer
				testPoint.x = r.x;
				testPoint.y = r.y;
				testPoint.z = r.z;
				tStack.getPatientToDisplay().transform(testPoint);
				
				// Distance is how far the transformed point lies from display z = 0.
				double dist = Math.abs(testPoint.z);
				if (dist < minVal) {
					minVal = dist;
					minIdx = i;
				}
				
				if (chk != null) chk.check(testPoint);
			}
		}
		
		return minIdx;
	}
	

	protected int findOptimized(List<? extends IRenderer> rens, Point3dFoR livePoint) {
		
		// The live point is converted once through the first renderer's stack and reused for all
		// renderers; if that fails, the full scan is used instead.
		ITrafoStackProvider tStackProvRef = rens.get(0).getTrafoStackProvider();
		Point3dFoR refPoint = (tStackProvRef == null) ? null : checkFor(tStackProvRef.getTrafoStack(), livePoint);
		if (refPoint == null) return findRegular(rens, livePoint, null);
		livePoint = refPoint;
		
		
		
		// The walk assumes distance falls and then rises along the list, so it starts at the
		// current navigation index.
		int currIdx = naviHan.getNaviIdx();
		
		double minVal = Double.MAX_VALUE;
		int minIdx = -1;
		Point3d testPoint = new Point3d();
		
		// search forward from the current navigation index
		for (int i=currIdx; i < rens.size(); i++) {
			IRenderer ren = rens.get(i);
			ITrafoStackProvider tStackProv = ren.getTrafoStackProvider();
			if (tStackProv != null) {
				TrafoStack tStack = tStackProv.getTrafoStack();
				
				testPoint.x = livePoint.x;
				testPoint.y = livePoint.y;
				testPoint.z = livePoint.z;
				tStack.getPatientToDisplay().transform(testPoint);
				
				double dist = Math.abs(testPoint.z);
				if (dist < minVal) {
					minVal = dist;
					minIdx = i;
				}
				else {
					break;  // stop at first renderer with higher minVal
				}
			}
		}
		
		// then search backward
		for (int i=currIdx-1; i>=0; i--) {
			IRenderer ren = rens.get(i);
			ITrafoStackProvider tStackProv = ren.getTrafoStackProvider();
			if (tStackProv != null) {
				TrafoStack tStack = tStackProv.getTrafoStack();
				
				testPoint.x = livePoint.x;
				testPoint.y = livePoint.y;
				testPoint.z = livePoint.z;
				tStack.getPatientToDisplay().transform(testPoint);
				
				double dist = Math.abs(testPoint.z);
				if (dist < minVal) {
					minVal = dist;
					minIdx = i;
				}
				else {
					break;  // stop at first renderer with higher minVal
				}
			}
		}
		
		return minIdx;
	}
	
}
