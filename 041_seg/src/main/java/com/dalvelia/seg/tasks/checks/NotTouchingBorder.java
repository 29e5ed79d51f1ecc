package com.dalvelia.seg.tasks.checks;

import com.dalvelia.renderer.vol.IVolume;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.bitmask.BitMaskBrick;

/**
 * Tests whether a mask reaches any outer face of the volume's brick grid.
 */
public class NotTouchingBorder {

  protected int lastSlice;
  
  public NotTouchingBorder(IVolume vol) {
    // calculate which is the last slice within the last brick
    lastSlice = (vol.getZSize() - 1) % BitMaskBrick.BrickSize;
  }
  
  public boolean perform(IBitMask bm, IBitMask test) {
    IBitMaskBrickIterator bmItr = bm.getBrickIterator();
    IBitMaskBrickIterator itr = test.getBrickIterator();
    final int xBrick = bmItr.getXBricks();
    final int yBrick = bmItr.getYBricks();
    final int zBrick = bmItr.getZBricks();
    // first and last z layer of the volume
    int zOff = (zBrick - 1) * yBrick * xBrick;
    for (int i = 0; i < xBrick * yBrick; i++) {
      IBitMaskBrick top    = itr.getBrick(i + zOff);
      IBitMaskBrick bottom = itr.getBrick(i);
      // A full brick on the border always touches it, so no mask read is needed.
      if (top.getType() == 2) {
        return false;
      }
      if (bottom.getType() == 2) {
        return false;
      }
      if (top.getType() == 1) {
        // The top face is checked at lastSlice, not at the last slab of the brick, since slabs
        // past it lie outside the volume.
        if (checkZ(top, lastSlice * BitMaskBrick.BrickSize)) {
          return false;
        }
      }
      if (bottom.getType() == 1) {
        if (checkZ(bottom, 0)) {
          return false;
        }
      }
    }
    // first and last y layer of the volume
    int xyBrick = xBrick * yBrick;
    // The y and x faces use the brick's last row or bit, not a clipped position like lastSlice in
    // z.
    int yOff = (yBrick - 1) * xBrick;
    for (int i = 0; i < zBrick    ; i++) {
      for (int j = 0; j < xBrick    ; j++) {
        IBitMaskBrick back     = itr.getBrick(j + i * xyBrick + yOff);
        IBitMaskBrick front    = itr.getBrick(j + i * xyBrick);
        if (back.getType() == 2) {
          return false;
        }
        if (front.getType() == 2) {
          return false;
        }
        if (back.getType() == 1) {
          if (checkY(back, BitMaskBrick.BrickSize - 1)) {
            return false;
          }
        }
        if (front.getType() == 1) {
          if (checkY(front, 0)) {
            return false;
          }
        }
      }
    }
    // left and right of volume
    // [x,y,z] -> [x + y * xBrick + z * xBrick * yBrick]
    int xOff = xBrick - 1;
    for (int i = 0; i < zBrick    ; i++) {
      for (int j = 0; j < yBrick    ; j++) {
        IBitMaskBrick right = itr.getBrick(j * xBrick + i * xyBrick + xOff);
        IBitMaskBrick left  = itr.getBrick(j * xBrick + i * xyBrick);
        if (right.getType() == 2) {
          return false;
        }
        if (left.getType() == 2) {
          return false;
        }
        if (right.getType() == 1) {
          if (checkX(right, false)) {
            return false;
          }
        }
        if (left.getType() == 1) {
          if (checkX(left, true)) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * @return <code>true</code> if a set bit was found
   */
  protected boolean checkZ(IBitMaskBrick brick, int off) {
    int[] mask = brick.getMask();
    for (int i = 0; i < BitMaskBrick.BrickSize; i++) {
      // Reads one z slab of BrickSize ints starting at off.
      if ((mask[i + off] & ~0) != 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * @return <code>true</code> if a set bit was found
   */
  protected boolean checkY(IBitMaskBrick brick, int off) {
    int[] mask = brick.getMask();
    for (int i = 0; i < BitMaskBrick.BrickSize; i++) {
      // Reads row off of every z slab.
      if ((mask[off + i * BitMaskBrick.BrickSize] & ~0) != 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * As the x-checks are less straight forward than the other two directions
   * this is done bruteforce, testing one bit per <code>int</code>.
   *
   * @return <code>true</code> if a set bit was found
   */
  protected boolean checkX(IBitMaskBrick brick, boolean left) {
    int[] mask = brick.getMask();

    if (left) {
      for (int i = 0; i < BitMaskBrick.BrickSize * BitMaskBrick.BrickSize; i++) {
        if ((mask[i] & 1) != 0) {
          return true;
        }
      }
    } else {
      for (int i = 0; i < BitMaskBrick.BrickSize * BitMaskBrick.BrickSize; i++) {
        if ((mask[i] & 0x80000000) != 0) {
          return true;
        }
      }
    }

    return false;
  }

}
