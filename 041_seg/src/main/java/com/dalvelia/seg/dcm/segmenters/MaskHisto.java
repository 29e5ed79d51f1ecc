/*
 * Pairs a smooth mask's brick iterator and bounding box, taken at construction, with a
 * caller-supplied histogram array stored by reference.
 */
package com.dalvelia.seg.dcm.segmenters;

import com.dalvelia.seg.BoundingBox;
import com.dalvelia.seg.ISmoothMask;
import com.dalvelia.seg.ISmoothMaskBrickIterator;

public class MaskHisto {
	public MaskHisto(ISmoothMask mask, int[] histo) {
		bItr = mask.getBrickIterator();
		bBox = mask.getBoundingBox();
		this.histo = histo;  
	}
	public ISmoothMaskBrickIterator bItr; 
	public BoundingBox bBox; 
	public int[] histo;
}
