package com.dalvelia.seg.bitmask;

import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.IBitMaskBrickIterator;

public class BitMaskIterator implements IBitMaskBrickIterator {

  protected BitMask bitMask;

  /**
   * Starts true so the first hasNextVisibleBrick call scans forward from index 0.
   */
  protected boolean delivered = true;
  protected int visibleIdx = 0;

  // Voxel iterator helpers
  private int nextX;
  private int nextY;
  private int nextZ;
  private IBitMaskBrick nextB;


  public BitMaskIterator(BitMask bitMask) {
    this.bitMask = bitMask;
  }


  /**
   * Get the current number of bricks.
   */
  @Override
  public int size() {
    return this.bitMask.bricks.length;
  }


  /**
   * Get the brick with the given index.
   */
  @Override
  public IBitMaskBrick getBrick(int i) {
    return this.bitMask.bricks[i];
  }


  /**
   * Set the brick at the given index.
   */
  @Override
  public void setBrick(int i, IBitMaskBrick brick) {
    this.bitMask.bricks[i] = brick;
  }


  /**
   * Set a single voxel.
   */
  @Override
  public void setValue(int x, int y, int z, boolean val) {
    int xBrick = x / IBitMaskBrick.BrickSize;
    int yBrick = y / IBitMaskBrick.BrickSize;
    int zBrick = z / IBitMaskBrick.BrickSize;
    // Brick index uses the same x-fastest layout as BitMask; coordinates past the x or y extent
    // are rejected below so they cannot wrap into another brick.
    int bIdx = xBrick + (yBrick + zBrick * this.bitMask.getYBricks()) * this.bitMask.getXBricks();

    // Silently ignore voxel resides outside of bitmask
    if (x < 0 || y < 0 || z < 0 || xBrick >= this.bitMask.getXBricks()
      || yBrick >= this.bitMask.getYBricks()) {
      return;
    }
    if (bIdx < 0 || bIdx >= this.bitMask.bricks.length) {
      return;
    }

    // Masks content will always be extracted in the same layout
    int xOff = x % IBitMaskBrick.BrickSize;
    int yOff = y % IBitMaskBrick.BrickSize;
    int zOff = z % IBitMaskBrick.BrickSize;
    // Bit index within the brick is x-fastest too; e.g. with size 16, voxel (1,2,3) is 1 + (2 +
    // 3*16)*16 = 801.
    int oIdx = xOff + (yOff + zOff * IBitMaskBrick.BrickSize) * IBitMaskBrick.BrickSize;

    IBitMaskBrick bmb = this.bitMask.bricks[bIdx];
    if (val) {
      // Bit to set, so if area is still clear we have to change it now
      if (bmb.getType() == 2) {
        // Quick win, already set
        return;
      } else if (bmb.getType() == 0) {
        // Replace the shared empty mask with a real and cleared mask
        setBrick(bIdx, bmb = new BitMaskBrick(1, false));
      }
      bmb.set(oIdx);
    } else {
      // Bit to be cleared, so if area already set we have to change mask now
      if (bmb.getType() == 0) {
        // Quick win, already clear.
        return;
      } else if (bmb.getType() == 2) {
        // Replace shared full mask with a real and set mask
        setBrick(bIdx, bmb = new BitMaskBrick(1, true));
      }
      bmb.clear(oIdx);
    }
  }


  /**
   * Get a single voxel.
   * 
   * @param x
   *          X voxel coordinate
   * @param y
   *          Y voxel coordinate
   * @param z
   *          Z voxel coordinate
   * @return Value of the mask at the voxel
   */
  @Override
  public boolean getValue(int x, int y, int z) {
    int xBrick = x / IBitMaskBrick.BrickSize;
    int yBrick = y / IBitMaskBrick.BrickSize;
    int zBrick = z / IBitMaskBrick.BrickSize;
    // Unlike setValue there is no bounds check; an out-of-range voxel throws.
    int bIdx = xBrick + (yBrick + zBrick * this.bitMask.getYBricks()) * this.bitMask.getXBricks();

    // Masks content will always be extracted in the same layout
    int xOff = x % IBitMaskBrick.BrickSize;
    int yOff = y % IBitMaskBrick.BrickSize;
    int zOff = z % IBitMaskBrick.BrickSize;
    int oIdx = xOff + (yOff + zOff * IBitMaskBrick.BrickSize) * IBitMaskBrick.BrickSize;

    // Return the value at the requested position
    IBitMaskBrick bmb = this.bitMask.bricks[bIdx];
    return bmb.get(oIdx);
  }


  /**
   * Get the X size of the item grid (sizes are given like arrays [#entries] and start with 0).
   */
  @Override
  public int getXBricks() {
    return this.bitMask.getXBricks();
  }


  /**
   * Get the Y size of the item grid (sizes are given like arrays [#entries] and start with 0).
   */
  @Override
  public int getYBricks() {
    return this.bitMask.getYBricks();
  }


  /**
   * Get the Z size of the item grid (sizes are given like arrays [#entries] and start with 0).
   */
  @Override
  public int getZBricks() {
    return this.bitMask.getZBricks();
  }


  /**
   * Check whether there are still visible bricks left.
   */
  @Override
  public boolean hasNextVisibleBrick() {
    // Move indices to the next visible brick
    if (this.delivered) {
      // Search for next brick with something in it
      while (this.visibleIdx < this.bitMask.bricks.length
        && this.bitMask.bricks[this.visibleIdx].getType() == 0) {
        this.visibleIdx++;
      }
    }

    // Check whether we are at some drawable brick
    if (this.visibleIdx < this.bitMask.bricks.length) {
      return true;
    }
    return false;
  }


  /**
   * Return the index of the next visible brick.
   */
  @Override
  public int nextVisibleBrickIdx() {
    // Restart the voxel iteration for the new brick
    resetVisibleIdx();

    // Set delivered flag to indicate that next time again we have to move forward
    this.delivered = true;
    // Post-increment leaves visibleIdx one past the returned brick, which nextVisibleIdx relies on
    // via visibleIdx - 1.
    return this.visibleIdx++;
  }


  /**
   * Return the next visible brick.
   */
  @Override
  public IBitMaskBrick nextVisibleBrick() {
    // Restart the voxel iteration for the new brick
    resetVisibleIdx();

    // Set delivered flag to indicate that next time again we have to move forward
    this.delivered = true;
    return this.bitMask.bricks[this.visibleIdx++];
  }


  /**
   * Reset the iterator, so that it starts iterating again from beginning.
   */
  @Override
  public void resetVisibleBrick() {
    resetVisibleIdx();
    this.visibleIdx = 0;
  }


  /**
   * Return the next set bit of the current visible brick. When no bit is returned, you have
   * reached the end of the bricks content and have to move on to the next brick.
   */
  @Override
  public int nextVisibleIdx() {
    // Skip empty rows...
    for (; this.nextZ < IBitMaskBrick.BrickSize; this.nextZ++) {
      for (; this.nextY < IBitMaskBrick.BrickSize; this.nextY++) {
        // Is there anything in the current row?
        int yz = this.nextY + this.nextZ * IBitMaskBrick.BrickSize;
        if (this.nextB == null) {
          // The brick is fetched lazily on first use after a reset or after the last brick was
          // exhausted.
          this.nextB = this.bitMask.bricks[this.visibleIdx - 1];
        }
        if (this.nextB.getMask()[yz] == 0) {
          continue;
        }
        // Return all bits of current row that are set
        while (this.nextX < IBitMaskBrick.BrickSize) {

          // Return current bit if set
          int bitIdx = this.nextX + yz * IBitMaskBrick.BrickSize;
          boolean set = this.nextB.get(bitIdx);
          // Move to next index for next request
          this.nextX++;
          if (set) {
            return bitIdx;
          }
        }
        // Switch to next row
        this.nextX = 0;
      }
      // Switch to next slice
      this.nextY = 0;
    }

    // Reset next bit position if there are no more bits to return
    this.nextB = null;
    return -1;
  }


  /**
   * Must run before voxel iteration of each new brick; both next-brick calls do this.
   */
  @Override
  public void resetVisibleIdx() {
    // Init all properties
    this.nextX = 0;
    this.nextY = 0;
    this.nextZ = 0;
    this.nextB = null;
  }

}
