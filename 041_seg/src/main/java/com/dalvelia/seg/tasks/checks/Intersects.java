/*
 * Tests whether two masks share a set voxel by visiting only the visible bricks of the second mask
 * and looking up the brick with the same index in the first.
 */
package com.dalvelia.seg.tasks.checks;

import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.IBitMaskBrickIterator;

/**
 * TODO optimize
 * - quick exit for empty/full
 *
 */
public class Intersects {

  /**
   * @return <code>true</code> if any voxel is set in both masks
   */
  public boolean perform(IBitMask large, IBitMask small) {
    IBitMaskBrickIterator itL = large.getBrickIterator();
    IBitMaskBrickIterator itS = small.getBrickIterator();
    int biS;
    IBitMaskBrick bbL;

    while (itS.hasNextVisibleBrick()) {
      biS = itS.nextVisibleBrickIdx();
      bbL = itL.getBrick(biS);
      // Bricks of type 0 in the first mask are skipped; other types go to a word-wise AND of the
      // two brick masks.
      if (bbL.getType() != 0) {
        if (perform(bbL, itS.getBrick(biS))) {
          return true;
        }
      }
    }
    return false;
  }

  protected boolean perform(IBitMaskBrick b1, IBitMaskBrick b2) {
    int[] m1 = b1.getMask();
    int[] m2 = b2.getMask();

    // Returns on the first word where both masks have a bit set, so a single shared voxel is
    // enough.
    for (int i = 0; i < m1.length; i++) {
      if ((m1[i] & m2[i]) != 0) {
        return true;
      }
    }

    return false;
  }

}
