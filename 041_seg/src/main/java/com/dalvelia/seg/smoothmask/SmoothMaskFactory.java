/*
 * Single shared factory for smooth masks. The volume-based variant takes the brick counts from the
 * volume's brick iterator, so the mask grid matches the volume's brick grid.
 */
package com.dalvelia.seg.smoothmask;

import com.dalvelia.renderer.vol.IBrickIterator;
import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.ISmoothMask;

public class SmoothMaskFactory {
	protected static SmoothMaskFactory instance = new SmoothMaskFactory();

	public static SmoothMaskFactory getInstance() {
		return instance;
	}
	
	public ISmoothMask createSmoothMask(String id, String label, IVolume vol) {
		IBrickIterator itr = vol.getBrickIterator();
		return new SmoothMask(id, label, itr.getXBricks(), itr.getYBricks(), itr.getZBricks());
	}

	public ISmoothMask createSmoothMask(String id, String label, int xBricks, int yBricks, int zBricks) {
		return new SmoothMask(id, label, xBricks, yBricks, zBricks);
	}
}
