/*
 * Turns encoded image bytes into a square PNG preview of defaultPreviewSize pixels. The image is
 * scaled so that it covers the square, then centred, and any overflow is cut off.
 */
package com.dalvelia.renderer.capture.internal;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class GalleryPreviewResizer {

	public static byte[] resizeToFit(byte[] content, int defaultPreviewSize){
		BufferedImage large = null;
		try{
			large = ImageIO.read(new ByteArrayInputStream(content));
		}
		catch(IOException exp){
			exp.printStackTrace();
			
			// A read error or an unsupported format gives a blank transparent square, so a preview
			// is still produced.
			large = new BufferedImage(defaultPreviewSize, defaultPreviewSize, BufferedImage.TYPE_INT_ARGB);
		}
		// ImageIO.read returns null for unsupported formats
		if (large == null){
			large = new BufferedImage(defaultPreviewSize, defaultPreviewSize, BufferedImage.TYPE_INT_ARGB);
		}
		int lWidth  = large.getWidth();
		int lHeight = large.getHeight();
		
		double fWidth  = (double)defaultPreviewSize / (double)lWidth;
		double fHeight = (double)defaultPreviewSize / (double)lHeight;
		// The larger factor makes the image cover the square. For example, 400x200 into 100 gives
		// factors 0.25 and 0.5; f = 0.5 scales it to 200x100, which is drawn at x = -50, so only
		// the centre stays.
		double f = fWidth > fHeight ? fWidth : fHeight;
		lWidth  = (int)(lWidth  * f);
		lHeight = (int)(lHeight * f);
		Image small = large.getScaledInstance(lWidth, lHeight, Image.SCALE_SMOOTH);
		
		BufferedImage cutout = new BufferedImage(defaultPreviewSize, defaultPreviewSize, BufferedImage.TYPE_INT_ARGB);
		cutout.getGraphics().drawImage(small, (defaultPreviewSize - lWidth) / 2, (defaultPreviewSize - lHeight)/2, lWidth, lHeight, null);
		try{
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			ImageIO.write(cutout, "png", bOut);
			return bOut.toByteArray();
		}
		catch(IOException exp){
			exp.printStackTrace();
		}
		// Null comes back only when PNG encoding fails.
		return null;
	}
}
