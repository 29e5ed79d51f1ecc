/*
 * Compares two masks voxel for voxel by walking both visible-brick iterators in step. It returns
 * false on the first differing brick index or brick content.
 */
package com.dalvelia.seg.tasks.checks;

import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.IBitMaskBrickIterator;

/**
 * Does a pure voxel exact compare
 *
 */
public class Equals {

  public boolean perform(IBitMask bm1, IBitMask bm2) {
    IBitMaskBrickIterator it1 = bm1.getBrickIterator();
    IBitMaskBrickIterator it2 = bm2.getBrickIterator();
    int bi1;
    int bi2;
    IBitMaskBrick bb1;
    IBitMaskBrick bb2;

    while (it1.hasNextVisibleBrick()) {
      if (!it2.hasNextVisibleBrick()) {
        return false;
      }
      bi1 = it1.nextVisibleBrickIdx();
      bi2 = it2.nextVisibleBrickIdx();
      if (bi1 != bi2) {
        return false;
      }
      bb1 = it1.getBrick(bi1);
      bb2 = it2.getBrick(bi2);
      if (!bb1.equals(bb2.getType(), bb2.getMask())) {
        return false;
      }
    }
    // Every brick of the first mask matched, so any visible brick still left in the second mask
    // makes the masks differ.
    return !it2.hasNextVisibleBrick();
  }

}
