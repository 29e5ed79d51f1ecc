/*
 * Finds how far along a sampled line the bit mask first becomes set. distance asks
 * BrickedSectionIteratorTriLinOp3.validFromTo for the step range inside the mask's voxel box and
 * for a second range inside a box shrunk by SaveBorder, then walks the line one col step at a
 * time. Each sample is a trilinear blend of the eight surrounding mask bits, tested against 0.5.
 * valueChecked guards every upper neighbour against the box edge, while valueSafe and reuseBrick
 * skip those guards and belong only inside the shrunk range. The range buffers are fields, so
 * calls on one instance must not overlap.
 */
package com.dalvelia.seg.bitmask;

import com.dalvelia.renderer.vol.internal.bricked.BrickedSectionIteratorTriLinOp3;
import com.dalvelia.renderer.vol.internal.bricked.BrickedVolume;
import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.IBitMaskBrickIterator;
import com.dalvelia.seg.IMaskLineIterator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Bit mask line iterator, implementation built for a bit mask.
 */
public class BitMaskLineIterator implements IMaskLineIterator {
   /**
    * Margin taken off each box size for the guard-free range: a sample below size - 1.00000001 has
    * its truncated coordinate plus one at most size - 1, so all eight neighbours stay inside the
    * mask; for xSize 64 the safe bound is 62.99999999.
    */
   protected static final double SaveBorder = 1.00000001;
   /**
    * Bit mask that is rendered.
    */
   protected BitMask bm;
   /**
    * Brick iterator of the mask.
    */
   protected IBitMaskBrickIterator bItr;
   /**
    * Number of bricks in y-dimension.
    */
   protected int yBricks;
   /**
    * Number of bricks in x-dimension.
    */
   protected int xBricks;
   /**
    * Number of bricks in z-dimension.
    */
   protected int zBricks;
   /**
    * Alpha value of mask.
    */
   protected float alpha;
   /**
    * 1min alpha.
    */
   protected float oneMinusAlpha;
   /**
    * Red component value of mask color.
    */
   protected int red;
   /**
    * Green component value of mask color.
    */
   protected int green;
   /**
    * Blue component value of mask color.
    */
   protected int blue;
   /**
    * Voxel extent per axis, brick count times IBitMaskBrick.BrickSize; these bound the box handed
    * to validFromTo and the neighbour guards in valueChecked.
    */
   protected int xSize, ySize, zSize;
   /**
    * Step range of the line inside the full box, rewritten by every distance call into the same
    * array.
    */
   protected int[] fromTo = new int[2];
   /**
    * Step range inside the box shrunk by SaveBorder, where valueSafe may sample without edge
    * guards.
    */
   protected int[] safeFromTo = new int[2];

   /**
    * Creates the iterator for the given mask.
    *
    * @param mask the mask
    */
   public BitMaskLineIterator(BitMask mask) {
      bm = mask;
      bItr = bm.getBrickIterator();
      xBricks = bm.getXBricks();
      yBricks = bm.getYBricks();
      zBricks = bm.getZBricks();
      xSize = xBricks * IBitMaskBrick.BrickSize;
      ySize = yBricks * IBitMaskBrick.BrickSize;
      zSize = zBricks * IBitMaskBrick.BrickSize;
   }

   @Override
   public int distance(Point3d ori, Vector3d col, int maxLength) {
      //compute section of line inside of volume
      double xSizeD = xSize;
      double ySizeD = ySize;
      double zSizeD = zSize;
      double xSizeS = xSize - SaveBorder;
      double ySizeS = ySize - SaveBorder;
      double zSizeS = zSize - SaveBorder;
      // Both ranges use the same origin and direction, so their step indices are comparable:
      // fromTo bounds the whole walk and safeFromTo its guard-free middle.
      BrickedSectionIteratorTriLinOp3.validFromTo(maxLength, ori.x, ori.y, ori.z, col, 0, 0, 0, xSizeD, ySizeD, zSizeD, fromTo);
      BrickedSectionIteratorTriLinOp3.validFromTo(maxLength, ori.x, ori.y, ori.z, col, 0, 0, 0, xSizeS, ySizeS, zSizeS, safeFromTo);
      int f = fromTo[0];
      int t = fromTo[1];
      // A range that does not begin at step 0 means the line does not start inside the box, and -1
      // reports that no distance is measured.
      if (f > 0) {
         return -1;
      }
      int sf = safeFromTo[0];
      int st = safeFromTo[1];
      // An empty safe range, given as 0..0 or with start past end, collapses to t..t so the middle
      // loop runs zero times and every sample goes through the guarded valueChecked.
      if ((sf == 0 && st == 0) || sf > st) {
         sf = t;
         st = t;
      }
      // Position at the first step; when the mask is already set there the line starts inside the
      // mask and -1 is returned instead of a distance.
      double sColX = ori.x + f * col.x;
      double sColY = ori.y + f * col.y;
      double sColZ = ori.z + f * col.z;
      if (valueChecked(sColX, sColY, sColZ)) {
         return -1;
      }
      // Three walks over f..sf, sf..st and st..t share one running position, each continuing where
      // the last stopped; the first set sample returns its step index, and a line that never meets
      // the mask returns t.
      for (int x = f; x < sf; x++) {
         if (valueChecked(sColX, sColY, sColZ)) {
            return x;
         }
         sColX += col.x;
         sColY += col.y;
         sColZ += col.z;
      }
      for (int x = sf; x < st; x++) {
         if (valueSafe(sColX, sColY, sColZ)) {
            return x;
         }
         sColX += col.x;
         sColY += col.y;
         sColZ += col.z;
      }
      for (int x = st; x < t; x++) {
         if (valueChecked(sColX, sColY, sColZ)) {
            return x;
         }
         sColX += col.x;
         sColY += col.y;
         sColZ += col.z;
      }

      return t;
   }

   /**
    * Truncates each coordinate to a voxel, uses the fractions aX, aY, aZ as weights, and finds
    * each bit by brick index bX + bY*xBricks + bZ*xBricks*yBricks and in-brick index dX +
    * dY*BrickSize + dZ*BrickSlab.
    */
   protected final boolean valueChecked(double sColX, double sColY, double sColZ) {
      double val = 0;
      try {
         double aX = sColX - (int) sColX;
         double aY = sColY - (int) sColY;
         double aZ = sColZ - (int) sColZ;
         int bX = (int) sColX / BrickedVolume.BrickSize;
         int bY = ((int) sColY / BrickedVolume.BrickSize) * xBricks;
         int bZ = ((int) sColZ / BrickedVolume.BrickSize) * xBricks * yBricks;
         IBitMaskBrick brick = bItr.getBrick(bX + bY + bZ);
         int dX = (int) sColX % BrickedVolume.BrickSize;
         int dY = ((int) sColY % BrickedVolume.BrickSize) * BrickedVolume.BrickSize;
         int dZ = ((int) sColZ % BrickedVolume.BrickSize) * BrickedVolume.BrickSlab;
         int val000 = brick.get(dX + dY + dZ) ? 1 : 0;
         int bX1 = ((int) sColX + 1) / BrickedVolume.BrickSize;
         int dX1 = ((int) sColX + 1) % BrickedVolume.BrickSize;
         int val100 = 0;
         // An upper neighbour is read only when the coordinate is below size - 1; otherwise it
         // counts as 0, so samples at the far face blend against empty voxels.
         if (sColX < xSize - 1) {
            brick = bItr.getBrick(bX1 + bY + bZ);
            if (brick.get(dX1 + dY + dZ)) {
               val100 = 1;
            }
         }
         int bY1 = ((int) sColY + 1) / BrickedVolume.BrickSize * xBricks;
         int dY1 = ((int) sColY + 1) % BrickedVolume.BrickSize * BrickedVolume.BrickSize;
         int val010 = 0;
         if (sColY < ySize - 1) {
            brick = bItr.getBrick(bX + bY1 + bZ);
            if (brick.get(dX + dY1 + dZ)) {
               val010 = 1;
            }
         }
         int val110 = 0;
         if (sColX < xSize - 1 && sColY < ySize - 1) {
            brick = bItr.getBrick(bX1 + bY1 + bZ);
            if (brick.get(dX1 + dY1 + dZ)) {
               val110 = 1;
            }
         }
         int bZ1 = ((int) sColZ + 1) / BrickedVolume.BrickSize * xBricks * yBricks;
         int dZ1 = ((int) sColZ + 1) % BrickedVolume.BrickSize * BrickedVolume.BrickSlab;
         int val001 = 0;
         if (sColZ < zSize - 1) {
            brick = bItr.getBrick(bX + bY + bZ1);
            if (brick.get(dX + dY + dZ1)) {
               val001 = 1;
            }
         }
         int val101 = 0;
         if (sColX < xSize - 1 && sColZ < zSize - 1) {
            brick = bItr.getBrick(bX1 + bY + bZ1);
            if (brick.get(dX1 + dY + dZ1)) {
               val101 = 1;
            }
         }
         int val011 = 0;
         if (sColY < ySize - 1 && sColZ < zSize - 1) {
            brick = bItr.getBrick(bX + bY1 + bZ1);
            if (brick.get(dX + dY1 + dZ1)) {
               val011 = 1;
            }
         }
         int val111 = 0;
         if (sColX < xSize - 1 && sColY < ySize - 1 && sColZ < zSize - 1) {
            brick = bItr.getBrick(bX1 + bY1 + bZ1);
            if (brick.get(dX1 + dY1 + dZ1)) {
               val111 = 1;
            }
         }
         // Blend along x, then y, then z. With only val000 set and aX 0.25, aY 0, aZ 0, val is
         // 0.75 and the sample counts as set; at aX 0.5 it is exactly 0.5 and does not.
         double val00 = val000 * (1.0 - aX) + val100 * (aX);
         double val10 = val010 * (1.0 - aX) + val110 * (aX);
         double val01 = val001 * (1.0 - aX) + val101 * (aX);
         double val11 = val011 * (1.0 - aX) + val111 * (aX);
         double val0 = val00 * (1.0 - aY) + val10 * (aY);
         double val1 = val01 * (1.0 - aY) + val11 * (aY);
         val = val0 * (1.0 - aZ) + val1 * (aZ);
         if (val > 0.5) {
            return true;
         } else {
            return false;
         }
      } catch (IndexOutOfBoundsException iob) {
         // An index outside the mask prints the position and counts the sample as unset, so the
         // walk goes on.
         System.out.println("x: " + sColX + " y: " + sColY + " z: " + sColZ + " v: " + val);
         return false;
      }
   }

   /**
    * Same blend as valueChecked but without edge guards, so each sample must lie in the safeFromTo
    * range where all eight neighbours exist.
    */
   protected final boolean valueSafe(double sColX, double sColY, double sColZ) {
      double val = 0;
      try {
         double aX = sColX - (int) sColX;
         double aY = sColY - (int) sColY;
         double aZ = sColZ - (int) sColZ;
         int bX = (int) sColX / BrickedVolume.BrickSize;
         int bY = ((int) sColY / BrickedVolume.BrickSize) * xBricks;
         int bZ = ((int) sColZ / BrickedVolume.BrickSize) * xBricks * yBricks;
         IBitMaskBrick brick = bItr.getBrick(bX + bY + bZ);
         int dX = (int) sColX % BrickedVolume.BrickSize;
         int dY = ((int) sColY % BrickedVolume.BrickSize) * BrickedVolume.BrickSize;
         int dZ = ((int) sColZ % BrickedVolume.BrickSize) * BrickedVolume.BrickSlab;
         int val000 = brick.get(dX + dY + dZ) ? 1 : 0;
         int bX1 = ((int) sColX + 1) / BrickedVolume.BrickSize;
         int bY1 = ((int) sColY + 1) / BrickedVolume.BrickSize * xBricks;
         int bZ1 = ((int) sColZ + 1) / BrickedVolume.BrickSize * xBricks * yBricks;
         // When the +1 neighbour falls in the same brick on all three axes, reuseBrick reads all
         // eight bits from the brick already fetched; otherwise each corner fetches its own brick.
         if (bX == bX1 && bY == bY1 && bZ == bZ1) {
            return reuseBrick(brick, val000, sColX, sColY, sColZ, dX, dY, dZ, aX, aY, aZ);
         }
         int dX1 = ((int) sColX + 1) % BrickedVolume.BrickSize;
         brick = bItr.getBrick(bX1 + bY + bZ);
         int val100 = brick.get(dX1 + dY + dZ) ? 1 : 0;
         int dY1 = ((int) sColY + 1) % BrickedVolume.BrickSize * BrickedVolume.BrickSize;
         brick = bItr.getBrick(bX + bY1 + bZ);
         int val010 = brick.get(dX + dY1 + dZ) ? 1 : 0;
         brick = bItr.getBrick(bX1 + bY1 + bZ);
         int val110 = brick.get(dX1 + dY1 + dZ) ? 1 : 0;
         int dZ1 = ((int) sColZ + 1) % BrickedVolume.BrickSize * BrickedVolume.BrickSlab;
         brick = bItr.getBrick(bX + bY + bZ1);
         int val001 = brick.get(dX + dY + dZ1) ? 1 : 0;
         brick = bItr.getBrick(bX1 + bY + bZ1);
         int val101 = brick.get(dX1 + dY + dZ1) ? 1 : 0;
         brick = bItr.getBrick(bX + bY1 + bZ1);
         int val011 = brick.get(dX + dY1 + dZ1) ? 1 : 0;
         brick = bItr.getBrick(bX1 + bY1 + bZ1);
         int val111 = brick.get(dX1 + dY1 + dZ1) ? 1 : 0;
         double val00 = val000 * (1.0 - aX) + val100 * (aX);
         double val10 = val010 * (1.0 - aX) + val110 * (aX);
         double val01 = val001 * (1.0 - aX) + val101 * (aX);
         double val11 = val011 * (1.0 - aX) + val111 * (aX);
         double val0 = val00 * (1.0 - aY) + val10 * (aY);
         double val1 = val01 * (1.0 - aY) + val11 * (aY);
         val = val0 * (1.0 - aZ) + val1 * (aZ);
         if (val > 0.5) {
            return true;
         } else {
            return false;
         }
      } catch (IndexOutOfBoundsException iob) {
         System.out.println("x: " + sColX + " y: " + sColY + " z: " + sColZ + " v: " + val);
         return false;
      }
   }

   /**
    * Reads the other seven corners from the base voxel's brick, relying on valueSafe's check that
    * none of them crosses a brick boundary.
    */
   private final boolean reuseBrick(IBitMaskBrick brick, int val000, double sColX, double sColY, double sColZ, int dX, int dY, int dZ, double aX, double aY, double aZ) {
      int dX1 = ((int) sColX + 1) % BrickedVolume.BrickSize;
      int val100 = brick.get(dX1 + dY + dZ) ? 1 : 0;
      int dY1 = ((int) sColY + 1) % BrickedVolume.BrickSize * BrickedVolume.BrickSize;
      int val010 = brick.get(dX + dY1 + dZ) ? 1 : 0;
      int val110 = brick.get(dX1 + dY1 + dZ) ? 1 : 0;
      int dZ1 = ((int) sColZ + 1) % BrickedVolume.BrickSize * BrickedVolume.BrickSlab;
      int val001 = brick.get(dX + dY + dZ1) ? 1 : 0;
      int val101 = brick.get(dX1 + dY + dZ1) ? 1 : 0;
      int val011 = brick.get(dX + dY1 + dZ1) ? 1 : 0;
      int val111 = brick.get(dX1 + dY1 + dZ1) ? 1 : 0;
      double val00 = val000 * (1.0 - aX) + val100 * (aX);
      double val10 = val010 * (1.0 - aX) + val110 * (aX);
      double val01 = val001 * (1.0 - aX) + val101 * (aX);
      double val11 = val011 * (1.0 - aX) + val111 * (aX);
      double val0 = val00 * (1.0 - aY) + val10 * (aY);
      double val1 = val01 * (1.0 - aY) + val11 * (aY);
      double val = val0 * (1.0 - aZ) + val1 * aZ;
      if (val > 0.5) {
         return true;
      } else {
         return false;
      }
   }
}
