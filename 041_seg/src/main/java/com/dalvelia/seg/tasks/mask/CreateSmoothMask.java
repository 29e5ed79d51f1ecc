/*
 * Returns the volume's smooth mask with the given id, or a newly created one.
 */
package com.dalvelia.seg.tasks.mask;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.ISmoothMask;

public class CreateSmoothMask {

    public ISmoothMask perform(IVolume vol, String maskId, String maskLabel) {
        return MaskAccess.getOrCreateSmoothMask(vol, maskId, maskLabel);
    }
}
