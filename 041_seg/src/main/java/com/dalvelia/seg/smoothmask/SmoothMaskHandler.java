/*
 * Draws the smooth masks of a volume into render output by delegating to one SmoothMaskResampler.
 * The resampler is created only when a volume is given; without it, resample and shrink do
 * nothing.
 */
package com.dalvelia.seg.smoothmask;

import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.mask.MaskImgSetHandler;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class SmoothMaskHandler extends MaskImgSetHandler {

	protected SmoothMaskResampler smoothMask;
	
	public SmoothMaskHandler(IVolume vol, PatientSpaceTrafo pTrafo) {
		super(vol, pTrafo);
		if (vol == null) return;
		smoothMask = new SmoothMaskResampler(vol); 
	}
	
	public void resample(int[] dst, int dOff, int dWidth, int dHeight, int sWidth, int sHeight, Point3d ori, Vector3d col, Vector3d row, Vector3d slc) {
		if (smoothMask == null) return;
		// Shifts a copy of the origin, so the caller's point stays unchanged.
		if (shift != null) {
			ori = new Point3d(ori.x, ori.y, ori.z);
			ori.add(shift);
		}
		// Serialises callers, because the resampler replaces its iterator map on each call.
		synchronized (smoothMask) {
			smoothMask.resample(dst, dOff, dWidth, dHeight, sWidth, sHeight, ori, col, row, available);
		}
	}

	@Override
	public void shrink() {
		if(smoothMask != null)
			smoothMask.shrink();
	}
}
