/*
 * Samples a plane of the volume into an int pixel buffer, either as a single section or as a slab
 * combined across its thickness. A thickness length below 0.01 takes one lookup-mapped section.
 * Otherwise evenly spaced planes are sampled as raw indexes through an identity table, combined by
 * Average, MinIP or MaxIP, and only then mapped through l. The section iterator is fetched lazily,
 * and the scratch buffers are kept between calls.
 */
package com.dalvelia.renderer.tail.vol.mpr.internal;

import com.dalvelia.renderer.sec.ISECResampler;
import com.dalvelia.renderer.vol.ISectionIterator;
import com.dalvelia.renderer.vol.IVolume;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class MPRResampler implements ISECResampler {
	protected IVolume vol;
	protected ISectionIterator sec;
	
	/**
	 * Scratch buffers are reallocated only when the size changes; dstTemp is used under the
	 * section iterator's lock.
	 */
	int[] dstTemp = new int[0];
	int[] identityLut = new int[0];
	
	public MPRResampler(IVolume vol) {
		this.vol = vol;
	}

	
	@Override
	public boolean resample(int[] dst, int dOff, int dWidth, int dHeight,
							int sWidth, int sHeight,
							Point3d ori, Vector3d col, Vector3d row, int[] l, int l_bgnd,
							Vector3d thickness, String mode) {

		boolean ret = true;
		if (sec == null) sec = vol.getSectionIterator();
		double thicknessLength = thickness.length(); 
		
		if (thicknessLength < 0.01) {
			if (!sec.section(dst, dOff, dWidth, dHeight, ori, col, row, l, l_bgnd)) ret = false; 
		} else {
			// The slab starts at ori minus half the thickness, so it is centered on ori.
			Point3d thickOrigin = new Point3d(thickness);
			thickOrigin.scale(-0.5);
			thickOrigin.add(ori);
			// One step per unit of thickness, at least 2; e.g. a length of 5.4 gives 5 steps of
			// 1.08, and the increment below makes 6 planes that cover both faces of the slab.
			int steps = Math.max(2, (int)(thicknessLength / 1.0));
			Vector3d thicknessSteps = new Vector3d(thickness);
			thicknessSteps.scale(1.0 / steps);
			
			steps++;
			// The identity table makes section return raw indexes, so planes are combined before
			// the real lookup is applied.
			if (identityLut.length != l.length) {
				identityLut = new int[l.length];
				for (int i = 0; i < identityLut.length; ++i) identityLut[i] = i;
			}
			int l_bgnd_ = 0;
			// For MinIP the background is the highest index so that empty samples never win the
			// minimum; otherwise it is 0, which never wins a maximum.
			if ("MinIP".equals(mode)) {
				l_bgnd_ = l.length - 1;
			}

			//first sample of the slab goes directly into dst
			if (!sec.section(dst, dOff, dWidth, dHeight, thickOrigin, col, row, identityLut, l_bgnd_)) ret = false;
			
			thickOrigin.add(thicknessSteps);

			// modes
			synchronized(sec) {
				if (dstTemp.length != dst.length) dstTemp = new int[dst.length];
				if ("Average".equals(mode)) {
					for (int i = 1; i < steps; ++i) {
						if (!sec.section(dstTemp, dOff, dWidth, dHeight, thickOrigin, col, row, identityLut, l_bgnd_)) ret = false;
						//TODO if inactive-> no interpolation / may worth precompute on main thread
						
						for (int j = 0; j < dstTemp.length; ++j) {
							dst[j] += dstTemp[j];
						}
						thickOrigin.add(thicknessSteps);
					}
					
					for (int i = 0; i < dstTemp.length; ++i) {
						// The summed indexes divided by the plane count give the mean index, e.g.
						// 6 planes summing to 600 give l[100].
						dst[i] = l[dst[i] / steps];
					}
				} else if ("MinIP".equals(mode)) {
					for (int i = 1; i < steps; ++i) {
						if (!sec.section(dstTemp, dOff, dWidth, dHeight, thickOrigin, col, row, identityLut, l_bgnd_)) ret = false;
						for (int j = 0; j < dstTemp.length; ++j) {
							if (dst[j] > dstTemp[j]) dst[j] = dstTemp[j];
						}
						thickOrigin.add(thicknessSteps);
					}
					
					for (int i = 0; i < dstTemp.length; ++i) {
						dst[i] = l[dst[i]];
					}
				} else { // MaxIP (default!)
					for (int i = 1; i < steps; ++i) {
						if (!sec.section(dstTemp, dOff, dWidth, dHeight, thickOrigin, col, row, identityLut, l_bgnd_)) ret = false;
						for (int j = 0; j < dstTemp.length; ++j) {
							if (dst[j] < dstTemp[j]) dst[j] = dstTemp[j];
						}
						thickOrigin.add(thicknessSteps);
					}
					
					for (int i = 0; i < dstTemp.length; ++i) {
						dst[i] = l[dst[i]];
					}
				}
			}
		}
		
		return ret;
	}
}
