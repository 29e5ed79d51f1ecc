package com.dalvelia.seg.contour;

import com.dalvelia.event.EventManager;
import com.dalvelia.renderer.patientspace.PatientSpaceTrafo;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.mask.MaskImgSetHandler;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Draws plane contours over a rendered slice using the contour set available to the mask handler.
 */
public class PlaneContourHandler extends MaskImgSetHandler {

	protected static final int eventMskAvail = EventManager.getEventId("masks.available");
	protected ContourResampler contour;
	
	public PlaneContourHandler(IVolume vol, PatientSpaceTrafo pTrafo) {
		super(vol, pTrafo);
		if(vol==null) {
			return;
		}
	}
	
	/**
	 * Draw the contours at given depth.
	 * 
	 * @param dst
	 * @param dOff
	 * @param dWidth
	 * @param dHeight
	 * @param sWidth
	 * @param sHeight
	 * @param ori Pixel display space (0,0)
	 * @param col In plane projection of display space x axis (pixel space vector along (1, 0)) 
	 * @param row In plane projection of display space y axis (pixel space vector along (0, 1)) 
	 * @param slc Plane normal vector in the display space
	 */
	public void resample(int[] dst, int dOff, int dWidth, int dHeight, int sWidth, int sHeight, Point3d ori, Vector3d col, Vector3d row, Vector3d slc) {
		// Nothing is drawn while no resampler is set.
		if(contour==null) {
			return;
		}
		// apply shift to the origin
		if(shift!=null) {
			// Copy before shifting so the caller's origin point is left unchanged.
			ori = new Point3d(ori.x, ori.y, ori.z);
			ori.add(shift);
		}
		// Columns are the display axes and origin in data space, so this maps display to data;
		// inverting it gives data to display, and slc becomes the depth axis whose z the resampler
		// tests against epsilon.
		Matrix4d da2di = new Matrix4d();
		da2di.m00 = col.x;
		da2di.m01 = row.x;
		da2di.m02 = slc.x;
		da2di.m03 = ori.x;
		da2di.m10 = col.y;
		da2di.m11 = row.y;
		da2di.m12 = slc.y;
		da2di.m13 = ori.y;
		da2di.m20 = col.z;
		da2di.m21 = row.z;
		da2di.m22 = slc.z;
		da2di.m23 = ori.z;
		da2di.m30 = 0.0;
		da2di.m31 = 0.0;
		da2di.m32 = 0.0;
		da2di.m33 = 1.0;
		da2di.invert();
		// Draws under the resampler's lock so two views cannot use it at once.
		synchronized(contour) {
			if(dOff==0) {
				contour.resample(dst, dWidth, dHeight, sWidth, sHeight, col, row, available, da2di);
			} else {
				int[] tmp = new int[dWidth*dHeight];
				System.arraycopy(dst, dOff, tmp, 0, tmp.length);
				contour.resample(tmp, dWidth, dHeight, sWidth, sHeight, col, row, available, da2di);
				System.arraycopy(tmp, 0, dst, dOff, tmp.length);
			}
		}
	}
}
