/*
 * Bilinear resampling for palette images. Each neighbouring 16-bit sample is first mapped through
 * the LUT, and red, green and blue are then interpolated separately, so indices are never blended.
 * The source position moves from ori by col for each pixel and by row for each line. Near the last
 * row or column only one- or zero-dimensional lookups are used, and only when the position lies on
 * that edge within Tol; otherwise the pixel takes l_bgnd.
 */
package com.dalvelia.renderer.tail.img.image.internal;

import com.dalvelia.renderer.IResampler;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class Resampler16Palette implements IResampler {

    /**
     * Added before truncation so that an accumulated position such as 2.999999999 lands on 3, and
     * so that tiny negatives like -1e-9 pass the lower bound and read index 0.
     */
    private static final double Delta = 0.00000001;
    /**
     * How far past the last row or column a position may lie and still read the edge samples.
     */
    private static final double Tol = 0.000001;

    /**
     * Output starts at index 0 of r; dOff is not read.
     */
    public boolean resample(int r[], int dOff, int dWidth, int dHeight,
            Object srcData, int sWidth, int sHeight, Point3d ori, Vector3d col,
            Vector3d row, int[] l, int l_bgnd) {
        boolean errorPrinted = false;
        // srcData must be a short[]; anything else fails with ClassCastException.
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
                        // Only the lower bound is tested here; the upper bounds are handled by the
                        // index cases below.
                        r[x + y*dWidth] = l_bgnd;
                    } else {
                        int iColX = (int) (sColX + Delta);
                        int iColY = (int) (sColY + Delta);
                        // Full bilinear needs a right and a lower neighbour, so iColX may be at
                        // most sWidth - 2 and iColY at most sHeight - 2.
                        if(iColX < sWidth-1 && iColY < sHeight-1) {
                            // Fractional weights: for example, sColX 3.25 gives iColX 3 and aX of
                            // about 0.25.
                            double aX = sColX-iColX + Delta;
                            double aY = sColY-iColY + Delta;
                            int val00 = src[iColX  +   iColY*sWidth] & 0xffff;
                            int val10 = src[iColX+1  + iColY*sWidth] & 0xffff;
                            int val01 = src[iColX  + (iColY+1)*sWidth] & 0xffff;
                            int val11 = src[iColX+1  + (iColY+1)*sWidth] & 0xffff;
                            // The lookup comes before interpolation, which keeps palette colours
                            // from mixing indices.
                            val00 = l[val00];
                            val10 = l[val10];
                            val01 = l[val01];
                            val11 = l[val11];
                            // Split each ARGB value into 8-bit red, green and blue.
                            int r00 = (val00 & 0x00ff0000) >> 16;
                            int g00 = (val00 & 0x0000ff00) >> 8;
                            int b00 = (val00 & 0x000000ff);
                            int r10 = (val10 & 0x00ff0000) >> 16;
                            int g10 = (val10 & 0x0000ff00) >> 8;
                            int b10 = (val10 & 0x000000ff);
                            int r01 = (val01 & 0x00ff0000) >> 16;
                            int g01 = (val01 & 0x0000ff00) >> 8;
                            int b01 = (val01 & 0x000000ff);
                            int r11 = (val11 & 0x00ff0000) >> 16;
                            int g11 = (val11 & 0x0000ff00) >> 8;
                            int b11 = (val11 & 0x000000ff);
                            // Worked example: r00 0, r10 200 and aX 0.25 give r0 50; r1 is formed
                            // the same way on the lower row, and aY blends the two.
                            double r0 = r00*(1d-aX) + r10*aX;
                            double g0 = g00*(1d-aX) + g10*aX;
                            double b0 = b00*(1d-aX) + b10*aX;
                            double r1 = r01*(1d-aX) + r11*aX;
                            double g1 = g01*(1d-aX) + g11*aX;
                            double b1 = b01*(1d-aX) + b11*aX;
                            // Adding 0.5 before truncation rounds to the nearest channel value,
                            // e.g. 127.6 becomes 128.
                            int red = (int) (r0*(1d-aY) + r1*aY+0.5);
                            int green = (int) (g0*(1d-aY) + g1*aY+0.5);
                            int blue = (int) (b0*(1d-aY) + b1*aY+0.5);
                            // Interpolated pixels take the alpha of the first lut value, as the
                            // direct lut lookups and the background keep the lut's top byte.
                            r[x + y*dWidth] = (val00 & 0xff000000) | (red << 16) | (green << 8) | blue;
                        } else if(iColX < sWidth-1 && iColY < sHeight) {
                            double aX = sColX - iColX + Delta;
                            double aY = sColY - iColY + Delta;
                            // On the last row only a horizontal pair exists. With sHeight 100,
                            // sColY 99.0 gives aY of about 1e-8 and interpolates along the row,
                            // while 99.3 gives the background.
                            if(aY > Tol) {
                                // avoid strange effects at border
                                r[x + y*dWidth] = l_bgnd;    
                            } else {
                                int val00 = src[iColX   +   iColY*sWidth] & 0xffff;
                                int val10 = src[iColX+1 +   iColY*sWidth] & 0xffff;
                                val00 = l[val00];
                                val10 = l[val10];
                                int r00 = (val00 & 0x00ff0000) >> 16;
                                int g00 = (val00 & 0x0000ff00) >> 8;
                                int b00 = (val00 & 0x000000ff);
                                int r10 = (val10 & 0x00ff0000) >> 16;
                                int g10 = (val10 & 0x0000ff00) >> 8;
                                int b10 = (val10 & 0x000000ff);
                                int red = (int) (r00*(1d-aX) + r10*aX+0.5);
                                int green = (int) (g00*(1d-aX) + g10*aX+0.5);
                                int blue = (int) (b00*(1d-aX) + b10*aX+0.5);
                                r[x + y*dWidth] = (val00 & 0xff000000) | (red << 16) | (green << 8) | blue;
                            }
                        } else if(iColX < sWidth && iColY < sHeight-1) {
                            double aX = sColX - iColX + Delta;
                            double aY = sColY - iColY + Delta;
                            // Last column: mirrors the last-row case, using the vertical pair and
                            // aX as the test.
                            if(aX > Tol) {
                                // avoid strange effects at border
                                r[x + y*dWidth] = l_bgnd;
                            } else {
                                int val00 = src[iColX +   iColY  *sWidth] & 0xffff;
                                int val01 = src[iColX +  (iColY+1)*sWidth] & 0xffff;
                                val00 = l[val00];
                                val01 = l[val01];
                                int r00 = (val00 & 0x00ff0000) >> 16;
                                int g00 = (val00 & 0x0000ff00) >> 8;
                                int b00 = (val00 & 0x000000ff);
                                int r01 = (val01 & 0x00ff0000) >> 16;
                                int g01 = (val01 & 0x0000ff00) >> 8;
                                int b01 = (val01 & 0x000000ff);
                                int red = (int) (r00*(1d-aY) + r01*aY+0.5);
                                int green = (int) (g00*(1d-aY) + g01*aY+0.5);
                                int blue = (int) (b00*(1d-aY) + b01*aY+0.5);
                                r[x + y*dWidth] = (val00 & 0xff000000) | (red << 16) | (green << 8) | blue;
                            }
                        } else if(iColX < sWidth && iColY < sHeight) {
                            double aX = sColX - iColX + Delta;
                            double aY = sColY - iColY + Delta;
                            // Bottom-right sample: it is read, directly from the LUT, only when
                            // the position hits it within Tol on both axes.
                            if(aX > Tol || aY > Tol) {
                                // avoid strange effects at border
                                r[x + y*dWidth] = l_bgnd;
                            } else {
                                int val = src[iColX+iColY*sWidth] & 0xffff;
                                r[x + y*dWidth] = l[val];
                            }
                        } else {
                            // At least one integer index is past the image.
                            r[x + y*dWidth] = l_bgnd;
                        }
                    }
                } catch (IndexOutOfBoundsException iob) {
                    if(!errorPrinted) {
                        System.out.println("row: " + sColX + " col: " + sColY + " val: " +
                            src[((int) sColX) + ((int) sColY)*sWidth]);
                    }
                    // Only the first failure is printed; every failing pixel turns opaque red and
                    // the result becomes false.
                    errorPrinted = true;
                    r[x + y*dWidth] = 0xffff0000;
                }
                sColX += col.x;
                sColY += col.y;
            }
            // Each line starts from the previous line's start plus row, not from where the column
            // walk ended.
            sRowX += row.x;
            sRowY += row.y;
        }
        return !errorPrinted;
    }

    public void histogram(short[] src) {
        // Counts each unsigned value into one of 65536 bins and prints the non-empty ones.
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
