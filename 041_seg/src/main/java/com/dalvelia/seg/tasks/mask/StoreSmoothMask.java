/*
 * Adds or replaces the volume's smooth mask by id, returning the replaced mask or null.
 */
package com.dalvelia.seg.tasks.mask;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.ISmoothMask;

public class StoreSmoothMask {

    public ISmoothMask perform(IVolume vol, ISmoothMask bitMask) {
        return MaskAccess.putSmoothMask(vol, bitMask);
    }
}
