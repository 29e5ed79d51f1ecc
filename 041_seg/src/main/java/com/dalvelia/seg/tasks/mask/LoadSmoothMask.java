/*
 * Finds the volume's smooth mask whose id equals the one fixed at construction, giving null when
 * none matches.
 */
package com.dalvelia.seg.tasks.mask;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.ISmoothMask;

public class LoadSmoothMask {

    protected String id;

    public LoadSmoothMask(String id) {
        this.id = id;
    }

    public ISmoothMask perform(IVolume vol, IBitMask bitMask) {
        return MaskAccess.getSmoothMask(vol, id);
    }

}
