/*
 * Draws each currently shown smooth mask of a volume into a pixel buffer. One section iterator per
 * mask is kept between calls, so it is reused for as long as its mask stays drawn.
 */
package com.dalvelia.seg.smoothmask;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IMaskSectionIterator;
import com.dalvelia.seg.ISmoothMask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class SmoothMaskResampler {
	protected IVolume vol;
	protected Map<ISmoothMask,IMaskSectionIterator> secItrs = new HashMap<ISmoothMask,IMaskSectionIterator>();

	public SmoothMaskResampler(IVolume vol) {
		this.vol = vol;
	}

	public void resample(int[] dst, int dOff, int dWidth, int dHeight, int sWidth, int sHeight, Point3d ori, Vector3d col, Vector3d row, Set<String> available) {
		// Without an availability set nothing is drawn, and the cached iterators stay as they are.
		if (available == null) {
			return;
		}

		List<ISmoothMask> masks = (List<ISmoothMask>)vol.getAddOn("smoothmasks");
		if (masks == null) return;

		// rebuild the iterator map so only currently drawn masks keep their iterators
		Map<ISmoothMask,IMaskSectionIterator> newItrs = new HashMap<ISmoothMask,IMaskSectionIterator>();
		for (int i = 0; i < masks.size(); ++i) {
			ISmoothMask mask = masks.get(i);

			// Skips masks whose id is not available, that are disabled, or whose red or alpha
			// value is negative. Skipped masks also lose their cached iterator.
			if(!available.contains(mask.getId()) || !mask.getProperties().isEnabled() ||
					mask.getProperties().getRed() < 0 || mask.getProperties().getAlpha() < 0)
				continue;
			
			IMaskSectionIterator secItr = secItrs.get(mask);
			
			if (secItr == null) {
				secItr = mask.getSectionIterator();
			}

			newItrs.put(mask, secItr);

			secItr.updateVisualProperties(mask.getProperties());
			secItr.section(dst, dOff, dWidth, dHeight, ori, col, row);
		}
		secItrs = newItrs;
	}

	public void shrink() {
		secItrs = new HashMap<ISmoothMask,IMaskSectionIterator>();
	}
}
