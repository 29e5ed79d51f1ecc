/*
 * Builds a new bit mask under the given name, with the source's label and the source's brick grid
 * dimensions, then fills each brick index from the source. Empty and full bricks become fresh
 * empty or full bricks. Other bricks get a new regular brick filled via copy from the source's
 * mask ints, so the clone holds its own brick objects.
 */
package com.dalvelia.seg.tasks.mask;

import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.bitmask.BitMask;
import com.dalvelia.seg.bitmask.BitMaskFactory;

public class CloneBitMask {

    public IBitMask perform(IBitMask bm, String maskName) {

        // Iterator per origi mask
        IBitMaskBrickIterator itrOrigi = bm.getBrickIterator();
        // Neue mask
        IBitMask cloneMask = BitMaskFactory.getInstance().createBitMask(maskName, bm.getLabel(), itrOrigi.getXBricks(), itrOrigi.getYBricks(), itrOrigi.getZBricks());
        // Iterator per clone mask
        IBitMaskBrickIterator itrClone = cloneMask.getBrickIterator();

        for (int i = 0; i < itrOrigi.size(); i++) {
            IBitMaskBrick origBrick = itrOrigi.getBrick(i);
            int type = origBrick.getType();
            if (type == 0) {
                itrClone.setBrick(i, BitMask.createEmptyBrick());
            } else if (type == 2) {
                itrClone.setBrick(i, BitMask.createFullBrick());
            } else {
                IBitMaskBrick cloneBrick = BitMask.createRegularBrick();
                cloneBrick.copy(origBrick.getMask());
                itrClone.setBrick(i, cloneBrick);
            }
        }
        return cloneMask;
    }
}
