package com.dalvelia.utils.codec;

import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/**
 * Image readers of the ImageIO registry.
 */
public class ImageCodecs {

	/**
	 * A new reader for baseline JPEG on each call, since a reader holds the state of one image.
	 */
	public static ImageReader getImageReaderJpeg() {
		Iterator<ImageReader> itr = ImageIO.getImageReadersByFormatName("jpeg");
		if (!itr.hasNext()) {
			throw new IllegalStateException("No JPEG image reader available.");
		}
		return itr.next();
	}
}
