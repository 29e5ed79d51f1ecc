package com.dalvelia.renderer.tail.img.image.internal;

import com.dalvelia.renderer.IResampler;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/***
 *   image sampling using bilinear interpolation
 *
 *   src is a grid of 16-bit values that correspond to colors in lut l.
 *   dst is of size dWidth, dHeight, and its first pixel is situated
 *   in src at ori.
 *   row is the row increment in the grid coordinate system,
 *   similarly col is the column increment. row and col
 *   combine scale and rotation, i.e. might be diagonal.
 *   The 16-bit values are interpolated before the lut lookup, so
 *   palette luts give bad results (see Resampler16Palette).
 * 
 */
public class Resampler16 implements IResampler {
    /**
     * Delta nudges coordinates so values a hair below an integer, from accumulated float steps,
     * floor to that integer; Tol decides whether a border sample lies exactly on the last row or
     * column.
     */
    private static final double Delta = 0.00000001;
    private static final double Tol = 0.000001;

    public boolean resample(int r[], int dOff, int dWidth, int dHeight,
            Object srcData, int sWidth, int sHeight, Point3d ori, Vector3d col,
            Vector3d row, int[] l, int l_bgnd) {
        boolean errorPrinted = false;
        short[] src = (short[]) srcData;
        // first sample position
        double sRowX = ori.x;
        double sRowY = ori.y;
        for(int y = 0; y < dHeight; ++y) {
            // dest. pixel row iterator column iterator over source
            double sColX = sRowX;
            double sColY = sRowY;
            for(int x = 0; x < dWidth; ++x) {
                try {
                    // coordinates of pixel in src which is scaled and rotated
                    if( // pixel outside of src image -> background color
                        sColX < -Delta || sColY < -Delta) {
                        r[x + y*dWidth] = l_bgnd;
                    } else {
                        int iColX = (int) (sColX+Delta);
                        int iColY = (int) (sColY+Delta);
                        // Full bilinear only when the right and lower neighbours exist.
                        if(iColX < sWidth - 1 && iColY < sHeight - 1) {
                            double aX = sColX - iColX + Delta;
                            double aY = sColY - iColY + Delta;
                            int val00 = src[iColX    + iColY*sWidth];
                            int val10 = src[iColX+1  + iColY*sWidth];
                            int val01 = src[iColX    + (iColY+1)*sWidth];
                            int val11 = src[iColX+1  + (iColY+1)*sWidth];
                            // Masks make the short values unsigned, so 0xffff reads as 65535
                            // rather than -1.
                            val00 &= 0xffff;
                            val10 &= 0xffff;
                            val01 &= 0xffff;
                            val11 &= 0xffff;
                            double val0 = (val00 & 0xffff)*(1d - aX)
                                    + (val10 & 0xffff)*aX;
                            double val1 = (val01 & 0xffff)*(1d - aX)
                                    + (val11 & 0xffff)*aX;
                            // Adding 0.5 rounds to nearest; e.g. 100 and 200 blended at aX 0.25
                            // give 125.
                            int val = (int) (val0 * (1d - aY) + val1 * aY+0.5);
                            val &= 0x0000ffff;
                            // The lut must hold 65536 entries, since any 16-bit value may index
                            // it.
                            r[x + y*dWidth] = l[val];
                        } else if(iColX < sWidth - 1 && iColY < sHeight) {
                            double aX = sColX - iColX + Delta;
                            double aY = sColY - iColY + Delta;
                            if(aY > Tol) {
                                // avoid strange effects at border
                                r[x + y*dWidth] = l_bgnd;
                            } else {
                                int val00 = src[iColX    + iColY*sWidth];
                                int val10 = src[iColX+1  + iColY*sWidth];
                                val00 &= 0xffff;
                                val10 &= 0xffff;
                                int val = (int) (val00 * (1d - aX) + val10 * aX + 0.5);
                                val &= 0x0000ffff;
                                r[x + y*dWidth] = l[val];
                            }
                        } else if(iColX < sWidth && iColY < sHeight - 1) {
                            double aX = sColX - iColX + Delta;
                            double aY = sColY - iColY + Delta;
                            if(aX > Tol) {
                                // avoid strange effects at border
                                r[x + y*dWidth] = l_bgnd;
                            } else {
                                int val00 = src[iColX    + iColY*sWidth] & 0xffff;
                                int val01 = src[iColX    + (iColY+1)*sWidth] & 0xffff;
                                int val = (int) (val00 * (1d - aY) + val01 * aY + 0.5);
                                val &= 0x0000ffff;
                                r[x + y*dWidth] = l[val];
                            }
                        } else if(iColX < sWidth && iColY < sHeight) {
                            double aX = sColX - iColX + Delta;
                            double aY = sColY - iColY + Delta;
                            if(aX > Tol || aY > Tol) {
                                // avoid strange effects at border
                                r[x + y*dWidth] = l_bgnd;
                            } else {
                                int val = src[iColX + iColY*sWidth] & 0xffff;
                                r[x + y*dWidth] = l[val];
                            }
                        } else {
                            r[x + y*dWidth] = l_bgnd;
                        }
                    }
                } catch (IndexOutOfBoundsException iob) {
                    if(!errorPrinted) {
                        // Only the first failure is printed; the printing itself indexes src again
                        // and may throw.
                        System.out.println("row: " + sColX + " col: " + sColY + " val: " +
                                src[((int) sColX) + ((int) sColY)*sWidth]);
                    }
                    errorPrinted = true;
                    // An out-of-range access paints opaque red; the method then reports false.
                    r[x + y*dWidth] = 0xffff0000;
                }
                // next pixel column
                sColX += col.x;
                sColY += col.y;
            }
            // next pixel row, update source positions
            sRowX += row.x;
            sRowY += row.y;
        }
        return !errorPrinted;
    }

    /**
     * Prints the count of every 16-bit value that occurs, as unsigned values.
     */
    public void histogram(short[] src) {
        int[] histo = new int[(int) Math.pow(2, 16)];
        for(int i = 0; i < src.length; ++i) {
            histo[src[i] & 0xffff]++;
        }
        for(int i = 0; i < histo.length; ++i) {
            if(histo[i] > 0) {
                System.out.println(i + " -> " + histo[i]);
            }
        }
    }
}
