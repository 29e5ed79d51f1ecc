/*
 * Blends a 1-bit overlay mask into an ARGB destination buffer in a chosen colour and opacity. The
 * mask is a packed int array holding 32 pixels per word, either read from the instance's pixel
 * container or passed in directly. For each destination pixel the code steps through the source
 * plane along col and row from ori and interpolates the mask's coverage bilinearly from four
 * neighbours. It then mixes the overlay colour over the existing pixel by that coverage. Without a
 * Color the defaults are RGB 255,149,30 at 0.8 opacity.
 */
package com.dalvelia.renderer.tail.img.image.internal.burntinoverlay;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IPixelContainer;

import java.awt.Color;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class BurntInOverlayResampler {
	
	protected IInstance inst; 
	protected float alpha = 0.8f;
	protected int red = 255, green = 149, blue = 30;
	
	public BurntInOverlayResampler(IInstance inst)
	{
		this.inst = inst;
	}
	
	
	/**
	 * Takes colour and opacity from col, scaling alpha from 0..255 to 0..1. inst stays null here,
	 * so this form pairs with the int[] overload, which never reads inst.
	 */
	public BurntInOverlayResampler(Color col )
	{
		red = col.getRed(); green = col.getGreen(); blue = col.getBlue();
		alpha = col.getAlpha()/255.0f;
	}

	
	public void resample( int[] dst, int dOff, int dWidth, int dHeight,
			int sWidth, int sHeight, Point3d ori, Vector3d col, Vector3d row,
			Set<String> available ) {
		
		// Returns without drawing when there is no pixel container or no overlay bits.
		IPixelContainer cont = inst.getPixelContainer();
		if( cont == null )
			return;
		int[] data = cont.getOvlPixels();
		if( data == null || data.length == 0 )
			return;
		resample( dst,  dOff,  dWidth,  dHeight, sWidth,  sHeight, ori, col, row, data );
	}


	public void resample(int[] dst, int dOff, int dWidth, int dHeight,
			int sWidth, int sHeight, Point3d ori, Vector3d col, Vector3d row,
			int[] src) {
		
		// Overlay opacity on the 0..255 scale, used for the destination alpha channel; for
		// example, 0.8 gives 204.
		int alphaInt = (int)(alpha*255);
		double sRowX = ori.x;
		double sRowY = ori.y;
		boolean exceptionShown = false;
		for( int y=0; y<dHeight; y++ )
		{
			double sColX = sRowX;
			double sColY = sRowY;
			for( int x=0; x<dWidth; x++ )
			{
				try{
  				// The upper bounds are width-1 and height-1 so that the right and lower neighbours
  				// at +1 stay inside the image, which leaves the last source column and row
  				// undrawn.
  				if( sColX>=0 && sColY>=0 && sColX<sWidth-1 && sColY<sHeight-1 )
  				{
  					int iColX = (int)sColX;
  					int iColY = (int)sColY;
  					double aX = sColX - iColX;
  					double aY = sColY - iColY;
  					// get four pixels
  					int i00 = iColX + iColY*sWidth; 
  					int i10 = iColX+1 + iColY*sWidth; 
  					int i01 = iColX + (iColY+1)*sWidth; 
  					int i11 = iColX+1 + (iColY+1)*sWidth; 

  					// Bit i of the mask sits in word i/32 at bit i%32, so index 70 reads word 2,
  					// bit 6; only zero versus non-zero matters.
  					int val00 = src[i00/32] & ( 1<<(i00%32) );  
  					int val10 = src[i10/32] & ( 1<<(i10%32) );  
  					int val01 = src[i01/32] & ( 1<<(i01%32) );  
  					int val11 = src[i11/32] & ( 1<<(i11%32) );
  					// their alpha
  					double d00 = val00!=0 ? alpha : 0;
  					double d10 = val10!=0 ? alpha : 0;
  					double d01 = val01!=0 ? alpha : 0;
  					double d11 = val11!=0 ? alpha : 0;
  					// Coverage is weighted bilinearly. With aX=0.25 and aY=0.5, and only the
  					// top-left and bottom-right bits set at alpha 0.8, this gives d0=0.6, d1=0.2
  					// and a=0.4.
  					double d0 = (d00*(1-aX) + d10*aX);
  					double d1 = (d01*(1-aX) + d11*aX);
  					double a = (d0*(1-aY) + d1*aY);
  					double oneMinusAlpha = 1-a;
  					if( a > 0 )
  					{
  						// Inside this block the locals red, green, blue and alpha shadow the
  						// fields. The overlay colour is reached through this, and the overlay
  						// opacity enters through a and alphaInt.
  						int argb = dst[ x+ y*dWidth ];
  						int blue = argb&0xFF; 
  						int green = (argb>>8)&0xFF; 
  						int red = (argb>>16)&0xFF; 
  						int alpha = (argb>>24)&0xFF;

  						// Each channel becomes old*(1-a)+overlay*a, truncated at each step; old
  						// red 100 with a=0.4 gives 60+102=162.
  						red = (int)(red * oneMinusAlpha);
  						green = (int)(green * oneMinusAlpha);
  						blue = (int)(blue * oneMinusAlpha);
  						alpha = (int)(alpha * oneMinusAlpha);
  						red += (int)(this.red*a);
  						green += (int)(this.green*a);
  						blue += (int)(this.blue*a);
  						alpha += (int)(alphaInt*a);

  						dst[ x+ y*dWidth ] = (alpha<<24) + (red<<16) + (green<<8) + blue;		
  					}
  				}
				}catch( IndexOutOfBoundsException iob )
				{
					// An out-of-range index prints one stack trace per call and leaves that pixel
					// as it was, and the loop goes on.
					if( ! exceptionShown )
					{
					  iob.printStackTrace();
					  exceptionShown = true;
					}
				}
  				// The step sits outside the try, so source coordinates keep advancing even after
  				// an exception.
  				sColX += col.x;
  				sColY += col.y;
			}
			sRowX += row.x;
			sRowY += row.y;
		}
	}


	public boolean isInitDone() {
		IPixelContainer cont = inst.getPixelContainer();
		if( cont == null )
			return false;
		if( cont.getOvlPixels() == null )
		{
			cont.getPixels(); // load the pixels so the overlay data gets created
			if( cont.getOvlPixels() == null )
				return false;
		}
		// An empty array counts as not ready, the same as a missing one.
		if( cont.getOvlPixels().length > 0 )
			return true;
		return false;
		
	}



}
