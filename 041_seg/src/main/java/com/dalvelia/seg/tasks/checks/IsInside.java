/*
 * Visits every brick of the test mask, skips bricks of type 0, and returns false as soon as
 * checkBrick rejects a brick.
 */
package com.dalvelia.seg.tasks.checks;

import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.IBitMaskBrickIterator;

public class IsInside {

  public boolean perform(IBitMask bm, IBitMask test) {
    IBitMaskBrickIterator bmItr = bm.getBrickIterator();
    IBitMaskBrickIterator itr = test.getBrickIterator();
    for (int i = 0; i < itr.size(); i++) {
      IBitMaskBrick brick = itr.getBrick(i);
      if (brick.getType() == 0) {
        continue;
      }
      if (!checkBrick(bmItr, i, brick)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Per-brick hook that gets a non-empty test brick, its index and the first mask's iterator. As
   * written it accepts every brick.
   */
  protected boolean checkBrick(IBitMaskBrickIterator bmItr, int idx,
      IBitMaskBrick brick) {
    return true;
  }

}
