/*
 * Returns the volume's bit mask with the given id, or a new one; the one-name form uses that name
 * as both id and label.
 */
package com.dalvelia.seg.tasks.mask;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;

public class CreateBitMask {

	public IBitMask perform(IVolume vol, String maskName) {
		return MaskAccess.getOrCreateBitMask(vol, maskName, maskName);
	}

	public IBitMask perform(IVolume vol, String maskId, String maskLabel) {
		return MaskAccess.getOrCreateBitMask(vol, maskId, maskLabel);
	}
}
