package com.dalvelia.seg.tasks.subtract;

import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.bitmask.BitMask;

/**
 * Subtract a mask from another mask.
 */
public class Subtract {

  /**
   * Subtract one mask from another. Operates on the mask stored in subtractFrom.
   *
   * @param subtractFrom Mask to subtract from.
   * @param subtract The mask to subtract.
   *
   * @return The modified subtractFrom mask.
   */
  public IBitMask perform(IBitMask subtractFrom, IBitMask subtract) {

    IBitMaskBrickIterator itrFrom = subtractFrom.getBrickIterator();
    IBitMaskBrickIterator itrSub = subtract.getBrickIterator();

    // Both masks are walked by the same brick index, so subtract needs at least as many bricks as
    // subtractFrom.
    for (int i = 0; i < itrFrom.size(); i++) {
      IBitMaskBrick brFrom = itrFrom.getBrick(i);
      IBitMaskBrick brSub = itrSub.getBrick(i);

      // Brick type 0: empty
      if (brFrom.getType() == 0)
        continue;
      // An empty subtrahend brick leaves the target brick unchanged.
      if (brSub.getType() == 0)
        continue;
      // Brick type 2: full
      if (brSub.getType() == 2) {
        // A full subtrahend brick clears the whole target brick, whatever it held.
        itrFrom.setBrick(i, BitMask.createEmptyBrick());
        continue;
      }

      if (brFrom.getType() == 2) {
        // A full brick is replaced by a regular brick set to all ones, so the bitwise subtraction
        // below has bits to clear.
        brFrom = BitMask.createRegularBrick(true);
        itrFrom.setBrick(i, brFrom);
      }

      // Only mixed cases get here: both bricks are regular, or the target was just turned regular.
      brFrom.sub(brSub.getMask());
    }


    return subtractFrom;
  }

}
