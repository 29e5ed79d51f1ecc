/*
 * Adds or replaces the volume's bit mask by id, returning any replaced mask.
 */
package com.dalvelia.seg.tasks.mask;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;

public class StoreBitMask {

    public IBitMask perform(IVolume vol, IBitMask bitMask) {
        return MaskAccess.putBitMask(vol, bitMask);
    }

}
