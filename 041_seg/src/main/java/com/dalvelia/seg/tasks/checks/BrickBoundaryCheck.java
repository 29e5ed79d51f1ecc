package com.dalvelia.seg.tasks.checks;

import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.bitmask.BitMaskBrick;

/**
 * Useful when two bricks from neighbouring bricks are looked at.
 *
 * Empty and full bricks are handled by their type, all others through their
 * mask.
 */
public class BrickBoundaryCheck {

  /**
   * Extracts one boundary plane of a brick.
   *
   * @param bmb
   *          - the input bitmask to get the plane from
   * @param plane
   *          - [BitMaskBrick.BrickSize] gets filled with the plane
   * @param xDir
   *          - if != 0 extract a plane from the side
   * @param yDir
   *          - if != 0 extract a plane from the top
   * @param zDir
   *          - if != 0 extract a plane from the front
   */
  public void perform(IBitMaskBrick bmb, int[] plane, int xDir, int yDir,
      int zDir) {

    // Type 0 is an empty brick and type 2 a full one; only other types read the mask.
    if (bmb.getType() == 0) {
      for (int i = 0; i < plane.length; i++) {
        plane[i] = 0;
      }
      return;
    } else if (bmb.getType() == 2) {
      for (int i = 0; i < plane.length; i++) {
        plane[i] = 0xFFFFFFFF;
      }
      return;
    }

    if (zDir < 0) {
      // back
      extractZ(bmb, plane, 0);
    } else if (zDir > 0) {
      // front
      extractZ(bmb, plane, (BitMaskBrick.BrickSize - 1)
          * BitMaskBrick.BrickSize);
    } else if (yDir < 0) {
      // bottom
      extractY(bmb, plane, 0);
    } else if (yDir > 0) {
      // top
      extractY(bmb, plane, BitMaskBrick.BrickSize - 1);
    } else if (xDir < 0) {
      // left
      extractX(bmb, plane, true);
    } else if (xDir > 0) {
      // right
      extractX(bmb, plane, false);
    }
  }

  /**
   * Copies BrickSize consecutive ints starting at off; off 0 is the first z slab and
   * (BrickSize-1)*BrickSize the last.
   */
  protected void extractZ(IBitMaskBrick brick, int[] plane, int off) {
    int[] mask = brick.getMask();
    for (int i = 0; i < BitMaskBrick.BrickSize; i++) {
      plane[i] = mask[i + off] & ~0;
    }
  }

  /**
   * Takes one int per z slab at row off, so off 0 and BrickSize-1 give the two y faces.
   */
  protected void extractY(IBitMaskBrick brick, int[] plane, int off) {
    int[] mask = brick.getMask();
    for (int i = 0; i < BitMaskBrick.BrickSize; i++) {
      plane[i] = mask[off + i * BitMaskBrick.BrickSize] & ~0;
    }
  }

  /**
   * An x face holds one bit per int, so bits are gathered into a fresh plane; it is cleared first
   * because results are OR-ed in.
   */
  protected void extractX(IBitMaskBrick brick, int[] plane, boolean left) {
    int[] mask = brick.getMask();

    for (int i = 0; i < plane.length; i++) {
      plane[i] = 0;
    }

    if (left) {
      for (int i = 0; i < BitMaskBrick.SlabSize; i++) {
        int val = (mask[i] & 1);
        // Int i goes to plane row i/BrickSize, bit i%BrickSize; e.g. with 32, int 70 sets bit 6 of
        // row 2.
        plane[i / BitMaskBrick.BrickSize] |= val << (i % BitMaskBrick.BrickSize);
      }
    } else {
      for (int i = 0; i < BitMaskBrick.SlabSize; i++) {
        // The top bit is shifted down to bit 0 before being placed, the same layout as the left
        // face.
        int val = (mask[i] & 0x80000000) >>> (BitMaskBrick.BrickSize - 1);
        plane[i / BitMaskBrick.BrickSize] |= val << (i % BitMaskBrick.BrickSize);
      }
    }
  }

  public static int[] createCompPlane() {
    return new int[IBitMaskBrick.BrickSize];
  }

  public static boolean isTouching(int[] plane1) {
    for (int i = 0; i < plane1.length; i++) {
      if ((plane1[i] & ~0) != 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * @return <code>true</code> if one and the same voxel is set on
   *  the planes, <code>false</code> otherwise
   */
  public static boolean isTouching(int[] plane1, int[] plane2) {
    for (int i = 0; i < plane1.length; i++) {
      if ((plane1[i] & plane2[i]) != 0) {
        return true;
      }
    }
    return false;
  }

  public static int countTouching(int[] plane1) {
    int c = 0;
    for (int i = 0; i < plane1.length; i++) {
      int overlap = (plane1[i] & ~0);
      if (overlap != 0) {
        // Counts set bits one by one; equals Integer.bitCount of overlap.
        for (int j = 0; j < 32; j++) {
          if ((overlap & (1 << j)) != 0) {
            c++;
          }
        }
      }
    }
    return c;
  }

  public static int countTouching(int[] plane1, int[] plane2) {
    int c = 0;
    for (int i = 0; i < plane1.length; i++) {
      int overlap = (plane1[i] & plane2[i]);
      if (overlap != 0) {
        for (int j = 0; j < 32; j++) {
          if ((overlap & (1 << j)) != 0) {
            c++;
          }
        }
      }
    }
    return c;
  }
}
