/*
 * Removes the volume's bit mask with this mask's id and reports whether one existed.
 */
package com.dalvelia.seg.tasks.mask;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;

public class RemoveBitMask {

    public boolean perform(IVolume vol, IBitMask bitMask) {
        return MaskAccess.delBitMask(vol, bitMask);
    }

}
