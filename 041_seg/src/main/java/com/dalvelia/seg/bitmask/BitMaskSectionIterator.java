/*
 * Paints one planar section of a bit mask into an ARGB pixel buffer. updateVisualProperties, also
 * run by the constructor, precomputes alpha-premultiplied colours; section steps from ori by col
 * per pixel and by row per line, takes the nearest voxel, blends the mask colour over covered
 * pixels unless the style is Outline, and for the outline styles paints opaque pixels where the
 * sampled value changes from the left neighbour or the pixel above. lastLine and lastValu carry
 * those earlier values between pixels and rows.
 */
package com.dalvelia.seg.bitmask;

import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.IMaskSectionIterator;
import com.dalvelia.seg.MaskVisualProperties;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Bit mask section iterator, implementation built for a bit mask.
 */
public class BitMaskSectionIterator implements IMaskSectionIterator {
   /**
    * Bit mask that is rendered.
    */
   protected BitMask bm;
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
    * Original red component value of mask color.
    */
   protected int redO;
   /**
    * Original green component value of mask color.
    */
   protected int greenO;
   /**
    * Original blue component value of mask color.
    */
   protected int blueO;
   /**
    * Holds last sampled line.
    */
   protected boolean[] lastLine = null;
   /**
    * Last sampled value.
    */
   protected boolean lastValu = false;
   /**
    * Line style.
    */
   protected MaskVisualProperties.Style style = MaskVisualProperties.Style.Filled;

   /**
    * Creates the iterator for the given mask.
    *
    * @param mask the mask
    */
   public BitMaskSectionIterator(BitMask mask) {
      bm = mask;
      xBricks = bm.getXBricks();
      yBricks = bm.getYBricks();
      zBricks = bm.getZBricks();
      MaskVisualProperties prop = bm.getProperties();
      updateVisualProperties(prop);
   }

   @Override
   public void updateVisualProperties(MaskVisualProperties prop) {
      alpha = prop.getAlpha();
      // oneMinusAlpha comes from the unclamped alpha and is then floored at 0 while alpha is
      // capped at 1; alpha 1.5 gives 1 and 0, so covered pixels take the mask colour outright.
      oneMinusAlpha = 1f - alpha;
      alpha = Math.min(1, alpha);
      oneMinusAlpha = Math.max(0, oneMinusAlpha);
      // Channels are premultiplied for blending, so red 200 at alpha 0.5 becomes 100; the unscaled
      // colour kept in redO, greenO, blueO is used for outlines.
      red = (int) (prop.getRed() * alpha);
      green = (int) (prop.getGreen() * alpha);
      blue = (int) (prop.getBlue() * alpha);
      redO = prop.getRed();
      greenO = prop.getGreen();
      blueO = prop.getBlue();
      style = prop.getStyle();
   }

   @Override
   public void section(int[] dst, int dOff, int dWidth, int dHeight, Point3d ori, Vector3d col, Vector3d row) {
      int alphaInt = (int) (alpha * 255);
      double sRowX = ori.x;
      double sRowY = ori.y;
      double sRowZ = ori.z;
      if (style == MaskVisualProperties.Style.FilledOutline | style == MaskVisualProperties.Style.Outline) {
         // Outline styles keep one value per column from the previous row; the array is reused
         // when the width matches and cleared on every call, so the top row is compared with
         // unset.
         if (lastLine == null || dWidth != lastLine.length) {
            lastLine = new boolean[dWidth];
         }
         for (int i = 0; i < lastLine.length; i++) {
            lastLine[i] = false;
         }
      } else {
         // A null lastLine switches the outline branch off for the Filled style.
         lastLine = null;
      }
      for (int y = 0; y < dHeight; y++) {
         // Adding 0.49 before truncation picks roughly the nearest voxel: 2.6 becomes 3.09 and
         // samples voxel 3, while 2.4 becomes 2.89 and samples voxel 2.
         double sColX = sRowX + 0.49;
         double sColY = sRowY + 0.49;
         double sColZ = sRowZ + 0.49;
         // Each row starts as if its left neighbour were unset, so a mask touching the left edge
         // gets outlined there.
         lastValu = false;
         for (int x = 0; x < dWidth; x++) {
            try {
               int bX = (int) sColX / BitMaskBrick.BrickSize;
               int bY = (int) sColY / BitMaskBrick.BrickSize;
               int bZ = (int) sColZ / BitMaskBrick.BrickSize;
               // Samples outside the brick grid leave the pixel and the outline state untouched.
               if (bX < 0 || bX >= xBricks || bY < 0 || bY >= yBricks || bZ < 0 || bZ >= zBricks) {
               } else {
                  int idxBrick = bX + bY * xBricks + bZ * xBricks * yBricks;
                  IBitMaskBrick bmb = bm.bricks[idxBrick];
                  // Type 0 bricks are skipped without reading bits, and type 2 bricks count as set
                  // for every voxel.
                  if (bmb.getType() == 0) {
                  } else {
                     int dX = (int) sColX % BitMaskBrick.BrickSize;
                     int dY = (int) sColY % BitMaskBrick.BrickSize;
                     int dZ = (int) sColZ % BitMaskBrick.BrickSize;
                     if (dX < 0 || dX >= BitMaskBrick.BrickSize || dY < 0 || dY >= BitMaskBrick.BrickSize || dZ < 0 || dZ >= BitMaskBrick.BrickSize) {
                     } else {
                        int idxData = dX + dY * BitMaskBrick.BrickSize + dZ * BitMaskBrick.SlabSize;
                        boolean val = (bmb.getType() == 2 || bmb.get(idxData));
                        if (val && style != MaskVisualProperties.Style.Outline) {
                           // Each channel becomes the premultiplied mask channel plus the old
                           // channel times oneMinusAlpha, truncated by the compound assignment:
                           // old red 100 with mask red 200 at alpha 0.5 gives 100 + 50 = 150. The
                           // locals shadow the fields, hence this.red.
                           int argb = dst[dOff + x + y * dWidth];
                           int blue = (argb & 0xff);
                           int green = (argb >> 8) & 0xff;
                           int red = (argb >> 16) & 0xff;
                           int alpha = (argb >> 24) & 0xff;
                           red *= oneMinusAlpha;
                           green *= oneMinusAlpha;
                           blue *= oneMinusAlpha;
                           alpha *= oneMinusAlpha;
                           red = this.red + red;
                           green = this.green + green;
                           blue = this.blue + blue;
                           alpha = alphaInt + alpha;
                           dst[dOff + x + y * dWidth] = (alpha << 24) + (red << 16) + (green << 8) + blue;
                        }
                        if (lastLine != null) {
                           // A change from the left neighbour paints this pixel and its left and
                           // right neighbours in the opaque mask colour, with the x guards keeping
                           // writes within the row.
                           if (lastValu != val) {
                              int idx = dOff + x + y * dWidth;
                              int pix = (255 << 24) | (redO << 16) | (greenO << 8) | (blueO);
                              if (x > 0) {
                                 dst[idx - 1] = pix;
                              }
                              dst[idx] = pix;
                              if (x < dWidth - 1) {
                                 dst[idx + 1] = pix;
                              }
                           }
                           // A change from the previous row paints this pixel and the ones above
                           // and below, with the y guards keeping writes within dHeight rows.
                           if (lastLine[x] != val) {
                              int idx = dOff + x + y * dWidth;
                              int pix = (255 << 24) | (redO << 16) | (greenO << 8) | (blueO);
                              if (y > 0) {
                                 dst[idx - dWidth] = pix;
                              }
                              dst[idx] = pix;
                              if (y < dHeight - 1) {
                                 dst[idx + dWidth] = pix;
                              }
                           }
                           lastValu = val;
                           lastLine[x] = val;
                        }
                     }
                  }
               }

            } catch (IndexOutOfBoundsException iob) {
               // An index error is printed and only that pixel is skipped.
               iob.printStackTrace();
            }
            sColX += col.x;
            sColY += col.y;
            sColZ += col.z;
         }
         // Each row restarts from the row origin, advanced by row, not from where the last pixel
         // stepped.
         sRowX += row.x;
         sRowY += row.y;
         sRowZ += row.z;
      }
   }
}
