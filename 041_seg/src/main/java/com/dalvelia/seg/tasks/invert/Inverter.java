/*
 * Inverts a bit mask in place, brick by brick, over every index of its iterator. Empty and full
 * bricks are replaced by newly created bricks of the opposite kind rather than flipped. Any other
 * brick flips its own bits through invert().
 */
package com.dalvelia.seg.tasks.invert;

import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.bitmask.BitMask;

public class Inverter {

    public void perform(IBitMask bm) {
        IBitMaskBrickIterator itrOrigi = bm.getBrickIterator();
        int bricks = itrOrigi.size();
        for (int i = 0; i < bricks; i++) {
            IBitMaskBrick origBrick = itrOrigi.getBrick(i);
            int type = origBrick.getType();
            // type 0: empty brick, type 2: full brick, otherwise invert the brick's bits
            if (type == 0) {
                itrOrigi.setBrick(i, BitMask.createFullBrick());
            } else if (type == 2) {
                itrOrigi.setBrick(i, BitMask.createEmptyBrick());
            } else {
                origBrick.invert();
            }
        }
    }
}
