/*
 * Finds the volume's bit mask by the id fixed at construction, giving null when none has it.
 */
package com.dalvelia.seg.tasks.mask;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;

public class LoadBitMask {

    protected String id;

    public LoadBitMask(String id) {
        this.id = id;
    }

    public IBitMask perform(IVolume vol, IBitMask bitMask) {
        return MaskAccess.getBitMask(vol, id);
    }

}
