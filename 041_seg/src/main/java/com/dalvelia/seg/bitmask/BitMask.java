/*
 * Stores a segmentation mask as a flat array of bricks, one bit per voxel, laid out with x
 * fastest, then y, then z. Every slot starts out pointing at the shared empty brick. The two
 * shared static bricks stand for a wholly clear area and a wholly set area, and
 * BitMaskIterator.setValue swaps them for new regular bricks before it writes a bit. The iterators
 * returned by the three getters read and write the bricks array directly. size sums the set bits
 * over all bricks, and computeBoundingBox derives a brick-aligned voxel box from the bricks that
 * hold any set bit.
 */
package com.dalvelia.seg.bitmask;

import com.dalvelia.seg.BoundingBox;
import com.dalvelia.seg.IBitMask;
import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.IMaskBrick;
import com.dalvelia.seg.IMaskLineIterator;
import com.dalvelia.seg.IMaskSectionIterator;
import com.dalvelia.seg.mask.Mask;

/**
 * Segmentation mask with a one bit per voxel representation.
 */
public class BitMask extends Mask implements IBitMask {

  /**
   * Shared singletons that many slots may point at, so writing into one would change every slot
   * that shares it.
   */
  protected static final BitMaskBrick emptyBrick = new BitMaskBrick(0, false);
  protected static final BitMaskBrick fullBrick = new BitMaskBrick(2, false);

  protected IBitMaskBrick[] bricks;


  public static final IBitMaskBrick createEmptyBrick() {
    return emptyBrick;
  }


  /**
   * Each call returns a new brick of type 1 with all bits clear, which can be written without
   * touching other slots.
   */
  public static final IBitMaskBrick createRegularBrick() {
    return new BitMaskBrick(1, false);
  }


  public static final IBitMaskBrick createRegularBrick(boolean filled) {
    return new BitMaskBrick(1, filled);
  }


  public static final IBitMaskBrick createFullBrick() {
    return fullBrick;
  }


  public BitMask(String id, String label, int xBricks, int yBricks, int zBricks) {
    super(id, label, xBricks, yBricks, zBricks);

    // Create bricks at all positions but make them empty yet
    this.bricks = new IBitMaskBrick[xBricks * yBricks * zBricks];
    for (int i = 0; i < this.bricks.length; i++) {
      this.bricks[i] = BitMask.createEmptyBrick();
    }
  }


  @Override
  public IBitMaskBrickIterator getBrickIterator() {
    return new BitMaskIterator(this);
  }


  @Override
  public IMaskSectionIterator getSectionIterator() {
    return new BitMaskSectionIterator(this);
  }


  @Override
  public IMaskLineIterator getLineIterator() {
    return new BitMaskLineIterator(this);
  }


  @Override
  public long size() {
    long size = 0;
    // The sum is kept in a long because a total over many bricks can exceed the int count of a
    // single brick.
    for (int i = 0; i < this.bricks.length; i++) {
      size += this.bricks[i].countOnes();
    }
    return size;
  }


  @Override
  protected BoundingBox computeBoundingBox() {
    int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
    int maxX = 0, maxY = 0, maxZ = 0;
    for (int i = 0; i < this.bricks.length; i++) {
      IBitMaskBrick b = this.bricks[i];
      // Need only do anything when the brick isn't empty
      if (b != BitMask.emptyBrick && (b == BitMask.fullBrick || !b.countEmpty())) {
        // Example with xBricks=4 and yBricks=3: index 17 gives x=17%4=1 and y=(17/4)%3=1.
        int x = i % this.xBricks;
        int y = i / this.xBricks % this.yBricks;
        int z = i / this.xyBricks % this.zBricks;
        if (x < minX) {
          minX = x;
        }
        if (y < minY) {
          minY = y;
        }
        if (z < minZ) {
          minZ = z;
        }
        if (x > maxX) {
          maxX = x;
        }
        if (y > maxY) {
          maxY = y;
        }
        if (z > maxZ) {
          maxZ = z;
        }
      }
    }

    // No brick with a set bit was found, so min is reset to 0 and the whole box collapses to
    // zeros.
    if (minX == Integer.MAX_VALUE) {
      minX = minY = minZ = 0;
    } else {
      // Bricks -> Voxels
      minX *= IMaskBrick.BrickSize;
      minY *= IMaskBrick.BrickSize;
      minZ *= IMaskBrick.BrickSize;
      // The max side is the end of the last brick, so a single brick at x=1 spans 1*BrickSize to
      // 2*BrickSize.
      maxX = maxX * IMaskBrick.BrickSize + IMaskBrick.BrickSize;
      maxY = maxY * IMaskBrick.BrickSize + IMaskBrick.BrickSize;
      maxZ = maxZ * IMaskBrick.BrickSize + IMaskBrick.BrickSize;
    }

    return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
  }


  @Override
  public String toString() {
    return "{BM " + super.toString() + "}";
  }
}
