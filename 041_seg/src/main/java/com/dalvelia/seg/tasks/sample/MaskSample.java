/*
 * Replaces bricks 256 to 511 of the given mask with full bricks, ignoring the volume and radius,
 * and returns the same mask instance it changed.
 */
package com.dalvelia.seg.tasks.sample;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.bitmask.BitMask;

public class MaskSample {

  protected int radius = 100;  

  public IBitMask perform(IVolume vol, IBitMask bitMask) {

    IBitMaskBrickIterator bItr = bitMask.getBrickIterator();
    for (int i = 0; i < 256; i++) {
      bItr.setBrick(i + 256, BitMask.createFullBrick());
    }

    return bitMask;
  }

}
