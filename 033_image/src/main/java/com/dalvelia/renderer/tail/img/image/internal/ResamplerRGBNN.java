/*
 * Nearest-neighbour variant of the RGB resampler, with the same stepping from ori by col and row.
 * Each in-range point copies the source pixel at the truncated coordinates with alpha set to 0xFF.
 */
package com.dalvelia.renderer.tail.img.image.internal;

import com.dalvelia.renderer.IResampler;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class ResamplerRGBNN implements IResampler{
	public boolean resample( int[] dst, int dOff, int dWidth, int dHeight, Object srcData, int sWidth, int sHeight, Point3d ori, Vector3d col, Vector3d row, int[] l, int l_bgnd){
		boolean errorPrinted = false;
		int[] src = (int[])srcData;
		double sRowX = ori.x, sRowY = ori.y;	
		for(int y = 0; y < dHeight; ++y){
			double sColX = sRowX, sColY = sRowY;
			for(int x = 0; x < dWidth; ++x){
				try{
					// Bounds are tested before truncation, so -0.5 gets the background while 511.9
					// on width 512 reads column 511.
					if( sColX < sWidth && sColX >= 0 && sColY < sHeight && sColY >= 0 )
						dst[x+y*dWidth] = src[((int)sColX)+((int)sColY)*sWidth] | 0xFF000000;
					else
						dst[x+y*dWidth] = l_bgnd;
				}catch(IndexOutOfBoundsException iob ){
					if(!errorPrinted)
						System.out.println("row: "+sColX+" col: "+sColY+" val: "+src[((int)sColX)+((int)sColY)*sWidth]);
					errorPrinted = true;
					dst[x+y*dWidth] = 0xFFFF0000;
				}
				sColX+= col.x; sColY+=col.y;
			}
			sRowX += row.x; sRowY += row.y;
		}		
		return !errorPrinted;
	}

}
