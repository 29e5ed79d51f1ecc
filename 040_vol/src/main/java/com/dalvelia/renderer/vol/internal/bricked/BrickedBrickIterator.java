/*
 * Read-only view of a BrickedVolume through IBrickIterator. Sizes, brick grid, availability bits
 * and per-brick data and min/max values are all delegated to the volume. getValue maps a voxel
 * coordinate to its brick and to the voxel's offset inside that brick.
 */
package com.dalvelia.renderer.vol.internal.bricked;

import com.dalvelia.renderer.vol.IBrickIterator;

import java.util.BitSet;

public class BrickedBrickIterator implements IBrickIterator {

  protected BrickedVolume vol;
  
  public BrickedBrickIterator(BrickedVolume vol){
    this.vol = vol;
  }
  
  @Override
  public int getXSize() {
    return vol.getXSize();
  }

  @Override
  public int getYSize() {
    return vol.getYSize();
  }

  @Override
  public int getZSize() {
    return vol.getZSize();
  }

  @Override
  public int getBrickSize() {
    return BrickedVolume.BrickSize;
  }

  @Override
  public int getXBricks() {
    return vol.getXBricks();
  }

  @Override
  public int getYBricks() {
    return vol.getYBricks();
  }

  @Override
  public int getZBricks() {
    return vol.getZBricks();
  }

  @Override
  public int getNBricks() {
    return getXBricks() * getYBricks() * getZBricks();
  }

  @Override
  public BitSet getAvailability() {
    return vol.getAvailability();
  }

  @Override
  public short[] getBrick(int index) {
    // index follows the brick order used in getValue: x fastest, then y, then z.
    return vol.getBricks()[index];
  }

  @Override
  public int getMaxVal(int index) {
    return vol.getMaxVals()[index];
  }

  @Override
  public int getMinVal(int index) {
    return vol.getMinVals()[index];
  }

  @Override
  public short getValue(int x, int y, int z) {
    // Shifting by 5 divides a non-negative coordinate by 32 to give its brick column; x = 70 gives
    // xB = 2.
    int xB = x >> 5 ;
    int yB = y >> 5 ;
    int zB = z >> 5 ;
    int iB = xB + (yB + zB * vol.getYBricks()) * vol.getXBricks();
    // Only the combined brick index is range-checked, and an index outside the array returns 0
    // instead of throwing.
    if(iB < 0 || iB >= vol.getBricks().length) {
      return 0;
    }
    int xV = x & BrickedVolume.BrickMask;
    int yV = y & BrickedVolume.BrickMask;
    int zV = z & BrickedVolume.BrickMask;
    // Offset inside the brick, again x fastest, with BrickSize voxels per row and BrickSize
    // squared per plane.
    int iV = xV + (yV + zV * BrickedVolume.BrickSize) * BrickedVolume.BrickSize;
    return vol.getBricks()[iB][iV];
  }

}
