/*
 * Serves each slice directly from the pixel array of the matching instance's pixel container.
 */
package com.dalvelia.renderer.vol.internal.empty;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.vol.ISliceIterator;

/**
 * Empty implementation of the ISliceIterator.
 */
public class EmptySliceIterator implements ISliceIterator {
	protected EmptyVolume vol;

	public EmptySliceIterator(EmptyVolume vol) {
		this.vol = vol;
	}
	
	@Override
	public short[] getSlice(int zIndex) {
		// zIndex indexes vol.getInstances(). An index outside the list throws as List.get does.
		IInstance inst = vol.getInstances().get(zIndex);

		// The pixel array must be a short[], otherwise the cast throws.
		short pixels [] = (short[])inst.getPixelContainer().getPixels();
		return pixels;
	}
}
