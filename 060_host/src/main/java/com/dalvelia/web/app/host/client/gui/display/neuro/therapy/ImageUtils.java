/*
 * Recolors images in the browser by drawing them onto one shared, lazily created canvas, editing
 * its RGBA pixel array and turning the result into a new image through a data URL. invertImage and
 * colorizeImage both run drawImage and then createImage, so each call resizes and overwrites the
 * same canvas. isImageOk is a separate check on whether an element has finished loading with real
 * pixels.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro.therapy;

import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.canvas.dom.client.CanvasPixelArray;
import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.canvas.dom.client.ImageData;
import com.google.gwt.dom.client.ImageElement;
import com.google.gwt.user.client.ui.Image;

public class ImageUtils {
	
	public static final ImageUtils DEFAULT = new ImageUtils();
	
	/**
	 * Returns false while the image is not yet complete or when it reports a natural width of 0.
	 */
	public static final native boolean isImageOk(ImageElement img) /*-{
	    if (!img.complete) {
	        return false;
	    } else if (typeof img.naturalWidth !== undefined && img.naturalWidth === 0) {
	    	return false;
	    } else {
	    	return true;
	    }
	}-*/;
	
	/**
	 * A single canvas shared by every call; it stays null until first needed.
	 */
	private Canvas cv;
	
	private ImageUtils() {
	}
	
	private Canvas getCanvas() {
		if(cv==null) {
			// createIfSupported returns null where canvas is unsupported, so creation is tried
			// again on the next call.
			cv = Canvas.createIfSupported();
		}
		return cv;
	}
	
	private ImageData drawImage(ImageElement img) {
		Canvas cv = getCanvas();
		Context2d ctx = cv.getContext2d();
		
		int w = img.getWidth();
		int h = img.getHeight();
		
		// Setting the coordinate size clears the canvas and sizes it to the image, so getImageData
		// returns w*h*4 entries; for example, 10x5 gives 200.
		cv.setCoordinateSpaceWidth(w);
		cv.setCoordinateSpaceHeight(h);

		ctx.clearRect(0, 0, w, h);
		ctx.drawImage(img, 0, 0);
		
		return ctx.getImageData(0, 0, w, h);
	}
	
	private ImageElement createImage(ImageData imgData) {
		Canvas cv = getCanvas();
		Context2d ctx = cv.getContext2d();
		
		// Writes the edited pixels back at the origin, relying on the canvas still having the size
		// set by the preceding drawImage.
		ctx.putImageData(imgData, 0, 0);
		// The PNG data URL becomes the source of a fresh Image, so the returned element no longer
		// depends on later drawing to the shared canvas.
		String dataURL = cv.toDataUrl();
		Image newImg = new Image(dataURL);
		return ImageElement.as(newImg.getElement());
	}
	
	public ImageElement invertImage(ImageElement img) {
		final ImageData imgData = drawImage(img);
		
		final CanvasPixelArray data = imgData.getData();
		// Steps four entries per pixel in RGBA order and leaves alpha at i+3 untouched; for
		// example, (10, 200, 255) becomes (245, 55, 0).
		for(int i = 0; i < data.getLength(); i += 4) {
			final int r = 0xff - data.get(i);
			final int g = 0xff - data.get(i+1);
			final int b = 0xff - data.get(i+2);
			data.set(i, r);
			data.set(i + 1, g);
			data.set(i + 2, b);
		}
		
		return createImage(imgData);
	}
	
	public ImageElement colorizeImage(ImageElement img, HtmlColor color, HtmlColor ignore) {
		ImageData imgData = drawImage(img);
		
		CanvasPixelArray data = imgData.getData();
		for(int i = 0; i < data.getLength(); i += 4) {
			int r = data.get(i);
			int g = data.get(i+1);
			int b = data.get(i+2);
			int a = data.get(i+3);
			// Only fully opaque pixels are recolored; partly transparent ones keep their drawn
			// colour.
			if(a>=255) {
				// Pixels exactly matching ignore's RGB are kept, and a null ignore recolors every
				// opaque pixel.
				if(ignore==null || (r != ignore.red || g != ignore.green || b != ignore.blue)) {
					// Scales each channel by its brightness times the target channel, so white
					// becomes the target colour and black stays black; for example, r=128 with
					// color.red=200 gives round(128/255*200)=100.
					r = (int)Math.round((r / 255.0) * color.red);
					g = (int)Math.round((g / 255.0) * color.green);
					b = (int)Math.round((b / 255.0) * color.blue);
					data.set(i, r);
					data.set(i+1, g);
					data.set(i+2, b);
				}
			}
		}
		
		return createImage(imgData);
	}

}
