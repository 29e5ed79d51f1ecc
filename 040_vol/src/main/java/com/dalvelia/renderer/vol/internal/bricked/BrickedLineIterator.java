/*
 * Abstract base for walking rays through a bricked volume. The constructor caches the brick array,
 * the volume size and the brick grid counts, which the samplers use to turn a fractional voxel
 * position into brick and offset indices. Both samplers interpolate trilinearly over eight
 * neighbouring voxels, read stored shorts as unsigned 16-bit values, and return the entry of
 * lookup table l at the result. valueChecked treats neighbours past the upper border as 0;
 * valueSafe skips those checks and takes a single-brick fast path through reuseBrick.
 */
package com.dalvelia.renderer.vol.internal.bricked;

import com.dalvelia.renderer.vol.ILineIterator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public abstract class BrickedLineIterator implements ILineIterator {

  protected static final double SaveBorder = 1.00000001;
  protected BrickedVolume vol;
  protected short[][] bricks;
  
  protected final int xSize;
  protected final int ySize;
  protected final int zSize;
  /**
   * The grid counts give the index strides: brick (bx, by, bz) sits at bx + by * xBricks + bz *
   * xBricks * yBricks.
   */
  private final int xBricks;
  private final int yBricks;
  
  protected int[] fromTo = new int[2];
  protected int[] safeFromTo = new int[2];
  
  /**
   * Stop criteria passed in by the creator and kept for subclasses.
   */
  protected ILineIterator.IStopCriteria stop;
  
  public BrickedLineIterator(BrickedVolume vol, IStopCriteria stop){
    this.vol = vol;
    this.bricks = vol.getBricks();
    this.xSize = vol.getXSize();
    this.ySize = vol.getYSize();
    this.zSize = vol.getZSize();
    this.xBricks = vol.getXBricks();
    this.yBricks = vol.getYBricks();
    this.stop = stop;
  }
  
  @Override
  public int distance(Point3d ori, Vector3d col, int[] l) {
    // Forwards to the overload with explicit bounds, covering the whole volume from the origin to
    // the far corner (xSize, ySize, zSize).
    return distance(ori, col, l, 0.0, 0.0, 0.0, xSize, ySize, zSize);
  }

  /*
   * Trilinear interpolation; neighbours beyond the volume border count as 0.
   */
  protected final int valueChecked(double sColX, double sColY, double sColZ, int[] l) {
    // Declared before the try so the catch can print it.
    int val = 0;
    try{
      // Fractional parts are the interpolation weights. The int cast truncates toward zero, so
      // these match floor only for non-negative coordinates.
      double aX = sColX - (int) sColX;
      double aY = sColY - (int) sColY;
      double aZ = sColZ - (int) sColZ;
      // Brick index parts are already multiplied by their strides; with xBricks = 4 and yBricks =
      // 3, brick (1, 2, 1) is 1 + 8 + 12 = 21.
      int bX  = (int)sColX / BrickedVolume.BrickSize ;
      int bY = ((int)sColY / BrickedVolume.BrickSize) * xBricks ;
      int bZ = ((int)sColZ / BrickedVolume.BrickSize) * xBricks * yBricks ;
      short[] brick = bricks[bX + bY + bZ];
      
      // Offset of the base voxel inside its brick: BrickSize per row and BrickSlab per plane.
      int dX = (int)sColX % BrickedVolume.BrickSize;
      int dY = ((int)sColY % BrickedVolume.BrickSize) * BrickedVolume.BrickSize ;
      int dZ = ((int)sColZ % BrickedVolume.BrickSize) * BrickedVolume.BrickSlab ;

      //  000
      int val000 = brick[dX + dY + dZ];
      //  100
      int bX1 = ((int)sColX + 1) / BrickedVolume.BrickSize ;
      int dX1 = ((int)sColX + 1) % BrickedVolume.BrickSize;
      int val100 = 0;
      // The +1 neighbour is derived separately because it may lie in the next brick. The test uses
      // the fractional coordinate: with xSize = 100, sColX = 98.7 reads voxel 99, while sColX =
      // 99.2 leaves val100 at 0 but still weights it by aX = 0.2.
      if(sColX < xSize - 1){
        brick = bricks[bX1 + bY + bZ];
        val100 = brick[dX1 + dY + dZ];
      }
      //  010
      int bY1 = (((int)sColY + 1) / BrickedVolume.BrickSize) * xBricks;
      int dY1 = ((((int)sColY + 1) % BrickedVolume.BrickSize)) * BrickedVolume.BrickSize;
      int val010 = 0;
      // The same border rule holds for y, and below for z. A diagonal neighbour needs every axis
      // it steps on to be inside.
      if(sColY < ySize - 1){
        brick = bricks[bX + bY1 + bZ];
        val010 = brick[dX + dY1 + dZ];
      }
      //  110
      int val110 = 0;
      if(sColX < xSize - 1 && sColY < ySize - 1){
        brick = bricks[bX1 + bY1 + bZ];
        val110 = brick[dX1 + dY1 + dZ];
      }
      //  001
      int bZ1 = (((int)sColZ + 1) / BrickedVolume.BrickSize) * xBricks * yBricks;
      int dZ1 = (((int)sColZ + 1) % BrickedVolume.BrickSize) * BrickedVolume.BrickSlab;
      int val001 = 0;
      if(sColZ < zSize - 1){
        brick = bricks[bX + bY + bZ1];
        val001 = brick[dX + dY + dZ1];
      }
      //  101
      int val101 = 0;
      if(sColX < xSize - 1 && sColZ < zSize - 1){
        brick = bricks[bX1 + bY + bZ1];
        val101 = brick[dX1 + dY + dZ1];
      }
      //  011
      int val011 = 0;
      if(sColY < ySize - 1 && sColZ < zSize - 1){
        brick = bricks[bX + bY1 + bZ1];
        val011 = brick[dX + dY1 + dZ1];
      }
      //  111
      int val111 = 0;
      if(sColX < xSize - 1 && sColY < ySize - 1 && sColZ < zSize-1){
        brick = bricks[bX1 + bY1 + bZ1];
        val111 = brick[dX1 + dY1 + dZ1];
      }
      //  Interpolate
      double val00 = ((val000 & 0xFFFF) * (1.0 - aX)) + ((val100 & 0xFFFF) * aX);
      // The blends run along x first, then y, then z. & 0xFFFF reads each stored short as
      // unsigned, 0 to 65535.
      double val10 = ((val010 & 0xFFFF) * (1.0 - aX)) + ((val110 & 0xFFFF) * aX);
      double val01 = ((val001 & 0xFFFF) * (1.0 - aX)) + ((val101 & 0xFFFF) * aX);
      double val11 = ((val011 & 0xFFFF) * (1.0 - aX)) + ((val111 & 0xFFFF) * aX);
      
      double val0 = ((1.0 -aY) * val00) + (aY * val10);
      double val1 = ((1.0 - aY) * val01) + (aY * val11);
      
      // The blend is truncated to int and masked to 0..65535, so l needs 65536 entries for every
      // value to be a valid index.
      val = (int) ((val0 * (1.0 - aZ)) + ( val1 * aZ));
      val &= 0xFFFF;
      return l[val];
    } catch(IndexOutOfBoundsException iob) {
      System.out.println("x: " + sColX + " y: " + sColY + " z: " + sColZ + " v: " + val);
      return -1;
    }
  }

  /*
   * Trilinear interpolation without border checks for the neighbours.
   */
  protected final int valueSafe(double sColX, double sColY, double sColZ, int[] l) {
    // No border checks: every neighbour is read, so callers should pass only positions whose +1
    // neighbours lie inside the volume. A neighbour past the arrays ends in the -1 path, and one
    // that still falls inside the arrays is read as whatever it holds.
    int val = 0;
    try{
      double aX = sColX - (int) sColX;
      double aY = sColY - (int) sColY;
      double aZ = sColZ - (int) sColZ;
      int bX  = (int)sColX / BrickedVolume.BrickSize ;
      int bY = ((int)sColY / BrickedVolume.BrickSize) * xBricks ;
      int bZ = ((int)sColZ / BrickedVolume.BrickSize) * xBricks * yBricks ;
      short[] brick = bricks[bX + bY + bZ];
      
      int dX = (int)sColX % BrickedVolume.BrickSize;
      int dY = ((int)sColY % BrickedVolume.BrickSize) * BrickedVolume.BrickSize ;
      int dZ = ((int)sColZ % BrickedVolume.BrickSize) * BrickedVolume.BrickSlab ;

      //  000
      int val000 = brick[dX + dY + dZ];
      
      int bX1 = ((int)sColX + 1) / BrickedVolume.BrickSize ;
      int bY1 = (((int)sColY + 1) / BrickedVolume.BrickSize) * xBricks;
      int bZ1 = (((int)sColZ + 1) / BrickedVolume.BrickSize) * xBricks * yBricks;
      
      // When none of the +1 steps leaves the base brick, all eight samples come from the array
      // already fetched. A base voxel at offset BrickSize - 1 on any axis moves that axis into the
      // next brick and takes the slower path below.
      if(bX == bX1 && bY == bY1 && bZ == bZ1){
        //all data of the current brick - reuse val000
        return l[reuseBrick(brick, val000, sColX, sColY, sColZ, dX, dY, dZ, aX, aY, aZ)];
      }
      
      //  100
      int dX1 = ((int)sColX + 1) % BrickedVolume.BrickSize;
      // Slower path: each neighbour fetches its own brick, since any axis may have crossed into
      // the next one.
      brick = bricks[bX1 + bY + bZ];
      int val100 = brick[dX1 + dY + dZ];
      //  010
      int dY1 = ((((int)sColY + 1) % BrickedVolume.BrickSize)) * BrickedVolume.BrickSize;
      brick = bricks[bX + bY1 + bZ];
      int val010 = brick[dX + dY1 + dZ];
      //  110
      brick = bricks[bX1 + bY1 + bZ]; 
      int val110 = brick[dX1 + dY1 + dZ];
      //  001
      int dZ1 = (((int)sColZ + 1) % BrickedVolume.BrickSize) * BrickedVolume.BrickSlab;
      brick = bricks[bX + bY + bZ1]; 
      int val001 = brick[dX + dY + dZ1];
      //  101
      brick = bricks[bX1 + bY + bZ1]; 
      int val101 = brick[dX1 + dY + dZ1];
      //  011
      brick = bricks[bX + bY1 + bZ1]; 
      int val011 = brick[dX + dY1 + dZ1];
      //  111
      brick = bricks[bX1 + bY1 + bZ1]; 
      int val111 = brick[dX1 + dY1 + dZ1];
      //  Interpolate
      double val00 = ((val000 & 0xFFFF) * (1.0 - aX)) + ((val100 & 0xFFFF) * aX);
      double val10 = ((val010 & 0xFFFF) * (1.0 - aX)) + ((val110 & 0xFFFF) * aX);
      double val01 = ((val001 & 0xFFFF) * (1.0 - aX)) + ((val101 & 0xFFFF) * aX);
      double val11 = ((val011 & 0xFFFF) * (1.0 - aX)) + ((val111 & 0xFFFF) * aX);
      
      double val0 = ((1.0 -aY) * val00) + (aY * val10);
      double val1 = ((1.0 - aY) * val01) + (aY * val11);
      
      val = (int) ((val0 * (1.0 - aZ)) + ( val1 * aZ));
      val &= 0xFFFF;
      return l[val];
    } catch(IndexOutOfBoundsException iob) {
      System.out.println("x: " + sColX + " y: " + sColY + " z: " + sColZ + " v: " + val);
      return -1;
    }
  }
  
  /**
   * Same trilinear blend, for the case where the caller has checked that all eight voxels share
   * one brick. It returns the masked raw value, and the caller does the table lookup.
   */
  private final int reuseBrick(short[] brick, int val000, double sColX, double sColY, double sColZ, 
      int dX, int dY, int dZ, double aX, double aY, double aZ){
    //  100
    int dX1 = ((int)sColX + 1) % BrickedVolume.BrickSize;
    // The modulo never wraps to 0 here, because the caller's same-brick test rules out a base
    // offset of BrickSize - 1.
    int val100 = brick[dX1 + dY + dZ];
    //  010
    int dY1 = ((((int)sColY + 1) % BrickedVolume.BrickSize)) * BrickedVolume.BrickSize;
    int val010 = brick[dX + dY1 + dZ];
    //  110
    int val110 = brick[dX1 + dY1 + dZ];
    //  001
    int dZ1 = (((int)sColZ + 1) % BrickedVolume.BrickSize) * BrickedVolume.BrickSlab;
    int val001 = brick[dX + dY + dZ1];
    //  101
    int val101 = brick[dX1 + dY + dZ1];
    //  011
    int val011 = brick[dX + dY1 + dZ1];
    //  111
    int val111 = brick[dX1 + dY1 + dZ1];
    //  Interpolate
    double val00 = ((val000 & 0xFFFF) * (1.0 - aX)) + ((val100 & 0xFFFF) * aX);
    double val10 = ((val010 & 0xFFFF) * (1.0 - aX)) + ((val110 & 0xFFFF) * aX);
    double val01 = ((val001 & 0xFFFF) * (1.0 - aX)) + ((val101 & 0xFFFF) * aX);
    double val11 = ((val011 & 0xFFFF) * (1.0 - aX)) + ((val111 & 0xFFFF) * aX);
    
    double val0 = ((1.0 -aY) * val00) + (aY * val10);
    double val1 = ((1.0 - aY) * val01) + (aY * val11);
    
    // Truncated and masked like the samplers so the result is a valid index into l.
    int val = (int) ((val0 * (1.0 - aZ)) + ( val1 * aZ));
    return val & 0xFFFF;
  }

}
