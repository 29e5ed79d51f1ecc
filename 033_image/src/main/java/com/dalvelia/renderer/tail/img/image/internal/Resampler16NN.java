/*
 * Nearest-neighbour resampling of 16-bit samples into LUT colours. The source position starts at
 * ori, moves by col for each destination pixel and by row for each destination line. Each pixel
 * takes the LUT entry of the sample at the truncated position.
 */
package com.dalvelia.renderer.tail.img.image.internal;

import com.dalvelia.renderer.IResampler;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/***
 * 
 * nearest neighbor resampler
 * 
 */
public class Resampler16NN implements IResampler {

    @Override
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
                    // coordinates of pixel in src, which is scaled and rotated
                    if( // pixel outside of src image -> background color
                        sColX >= sWidth || sColX < 0 ||
                        sColY >= sHeight || sColY < 0) {
                        // Positions outside [0, sWidth) by [0, sHeight) get the background; e.g.
                        // sColX 511.7 with sWidth 512 is inside and reads column 511.
                        r[x + y*dWidth] = l_bgnd;
                    } else {
                        // Masking turns the signed short into an unsigned LUT index, so a stored
                        // -1 reads l[65535].
                        r[x + y*dWidth] = l[src[(int) sColX + (int) sColY*sWidth] & 0xffff];
                    }
                } catch (IndexOutOfBoundsException iob) {
                    if(!errorPrinted) {
                        System.out.println("row: " + sColX + " col: " + sColY + " val: " +
                            src[((int) sColX) + ((int) sColY)*sWidth]);
                    }
                    errorPrinted = true;
                    // A failed index marks the pixel opaque red and makes the method return false.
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

    public void histogram(short[] src) {
        // Counts each unsigned value into one of 65536 bins and prints only the non-empty ones.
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
