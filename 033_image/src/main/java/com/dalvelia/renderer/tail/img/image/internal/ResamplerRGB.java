/*
 * Fills a destination ARGB int array by bilinear sampling of a packed RGB source image. Source
 * coordinates start at ori, advance by col for each destination pixel and by row for each
 * destination line. Each point takes one of four paths by its distance to the right and bottom
 * edges: two-axis blend, horizontal-only, vertical-only or single-pixel copy. Points outside get
 * l_bgnd, and an index error paints the pixel red and makes the call return false.
 */
package com.dalvelia.renderer.tail.img.image.internal;

import com.dalvelia.renderer.IResampler;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class ResamplerRGB implements IResampler {
	private static final double Delta = 1e-8;
	/**
	 * sWidth-Tolerance equals sWidth-1+1e-8, so a point on the last column or row, such as 511.0
	 * for width 512, is still sampled, while 511.5 gets the background.
	 */
	private static final double Tolerance = 1.0-Delta;
	
	public boolean resample( int[] dst, int dOff, int dWidth, int dHeight, Object srcData, int sWidth, int sHeight, Point3d ori, Vector3d col, Vector3d row, int[] l, int l_bgnd){
		boolean errorPrinted = false;
		int[] src = (int[])srcData;
		double sRowX = ori.x, sRowY = ori.y;	
		for(int y = 0; y < dHeight; ++y){
			double sColX = sRowX, sColY = sRowY;
			for(int x = 0; x < dWidth; ++x){
				try{
					// Negative points are rejected before the cast, since (int) truncates toward
					// zero and would map -0.5 onto pixel 0.
					if( sColX >= 0 && sColY >= 0)
						if(sColX < sWidth-1 && sColY < sHeight-1){				
							// Both neighbours exist here; for sColX 3.25 the weights are 0.75 on
							// column 3 and 0.25 on column 4.
							int iColX = (int)sColX, iColY = (int)sColY;
							double aX = sColX-iColX, aY = sColY-iColY;					
							// Alpha is masked off so only the 24 RGB bits enter the blend.
							int val00 = src[iColX+  iColY*sWidth   ] & 0x00FFFFFF;
							int val10 = src[(iColX+1)+ iColY*sWidth] & 0x00FFFFFF;
							int val01 = src[iColX+ (iColY+ 1)*sWidth]& 0x00FFFFFF;
							int val11 = src[(iColX+1)+(iColY+1)*sWidth]& 0x00FFFFFF;
	
							double val0R = ((val00>>16)&0xFF)*(1.0-aX) + ((val10>>16)&0xFF)*(aX);
							double val0G = ((val00>> 8)&0xFF)*(1.0-aX) + ((val10>> 8)&0xFF)*(aX);
							double val0B = ((val00    )&0xFF)*(1.0-aX) + ((val10    )&0xFF)*(aX);
							double val1R = ((val01>>16)&0xFF)*(1.0-aX) + ((val11>>16)&0xFF)*(aX);
							double val1G = ((val01>> 8)&0xFF)*(1.0-aX) + ((val11>> 8)&0xFF)*(aX);
							double val1B = ((val01    )&0xFF)*(1.0-aX) + ((val11    )&0xFF)*(aX);
							
							// Vertical blend of the two row results: top 100, bottom 200 and aY
							// 0.5 give 150.
							double valR = val0R *(1.0-aY) + val1R *(aY);
							double valG = val0G *(1.0-aY) + val1G *(aY);
							double valB = val0B *(1.0-aY) + val1B *(aY);
							// The cast truncates, and each blend is a convex mix of 0..255 values,
							// so a channel stays within its own byte.
							int val = (((int)valR)<<16) | (((int)valG)<<8) | ((int)valB);			
							dst[x+y*dWidth] = val | 0xFF000000;
						}else if( sColX < sWidth-1 && sColY < sHeight-Tolerance){
								int iColX = (int)sColX, iColY = (int)sColY;
								double aX = sColX-iColX;									
								int val00 = src[iColX+  iColY*sWidth   ] & 0x00FFFFFF;
								int val10 = src[(iColX+1)+ iColY*sWidth] & 0x00FFFFFF;
							
								double valR = ((val00>>16)&0xFF)*(1.0-aX) + ((val10>>16)&0xFF)*(aX);
								double valG = ((val00>> 8)&0xFF)*(1.0-aX) + ((val10>> 8)&0xFF)*(aX);
								double valB = ((val00    )&0xFF)*(1.0-aX) + ((val10    )&0xFF)*(aX);
								
								int val = (((int)valR)<<16) | (((int)valG)<<8) | ((int)valB);
								dst[x+y*dWidth] = val | 0xFF000000;
						}else if( sColX < sWidth-Tolerance && sColY < sHeight-1){									
									int iColX = (int)sColX, iColY = (int)sColY;
									double aY = sColY-iColY;										
									int val00 = src[iColX+  iColY*sWidth   ] & 0x00FFFFFF;
									int val01 = src[iColX+ (iColY+ 1)*sWidth]& 0x00FFFFFF;
								
									double val0R = ((val00>>16)&0xFF);
									double val0G = ((val00>> 8)&0xFF);
									double val0B = (val00    ) &0xFF ;
									double val1R = ((val01>>16)&0xFF);
									double val1G = ((val01>> 8)&0xFF);
									double val1B = (val01    )&0xFF;
								
									double valR = val0R *(1.0-aY) + val1R *(aY);
									double valG = val0G *(1.0-aY) + val1G *(aY);
									double valB = val0B *(1.0-aY) + val1B *(aY);			
									int val = (((int)valR)<<16) | (((int)valG)<<8) | ((int)valB);									
									dst[x+y*dWidth] = val | 0xFF000000;																		
								}else if(sColX < sWidth-Tolerance && sColY < sHeight-Tolerance)
									{
									// At the bottom-right corner the pixel is copied without
									// blending.
									int iColX = (int)sColX, iColY = (int)sColY;				
									int val00 = src[iColX+  iColY*sWidth   ] & 0x00FFFFFF;
									
									double valR = ((val00>>16)&0xFF);
									double valG = ((val00>> 8)&0xFF);
									double valB = (val00    )&0xFF;
								
									int val = (((int)valR)<<16) | (((int)valG)<<8) | ((int)valB);
									dst[x+y*dWidth] = val | 0xFF000000;			
								}else	
									dst[x+y*dWidth] = l_bgnd;
						else 
							dst[x+y*dWidth] = l_bgnd;							
				}catch(IndexOutOfBoundsException iob ){
					// Only the first failure per call is printed; every failing pixel becomes
					// opaque red.
					if(!errorPrinted)
						System.out.println("row: "+sColX+" col: "+sColY+" val: "+src[((int)sColX)+((int)sColY)*sWidth]);
					errorPrinted = true;
					dst[x+y*dWidth] = 0xFFFF0000;
				}
				sColX+= col.x; sColY+=col.y;
			}
			// Each line restarts from ori plus whole row steps, independent of the column steps
			// taken.
			sRowX += row.x; sRowY += row.y;
		}		
		return !errorPrinted;
	}
}
