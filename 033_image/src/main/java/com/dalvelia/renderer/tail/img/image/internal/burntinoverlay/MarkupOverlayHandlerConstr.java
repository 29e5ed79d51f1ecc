/*
 * Creates markup overlay handlers only through the id-based path, which needs the id
 * "BitmapMarkup" and an ImageRenderer and otherwise returns null. The image-set overload always
 * returns null.
 */
package com.dalvelia.renderer.tail.img.image.internal.burntinoverlay;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.renderer.IImageSetHandler;
import com.dalvelia.renderer.IImageSetHandlerConstr;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.tail.img.image.ImageRenderer;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.awt.Color;

public class MarkupOverlayHandlerConstr implements IImageSetHandlerConstr {

	@Override
	public IImageSetHandler createHandler(FilteredImageSet imgSet,
			TrafoStack trafo, IRenderer renderer, String chan) { 
		return null;
	}

	@Override
	public IImageSetHandler createHandler(String id, IRenderer renderer,
			Object[] params) {
		if( ! "BitmapMarkup".equals( id ) )
			return null;
		
		if( ! (renderer instanceof ImageRenderer ) )
			return null;
		
		// params must hold the packed int[] mask at index 0 and its Color at index 1, or the casts
		// fail.
		return new MarkupOverlayHandler( (int[])params[0], (Color)params[1] ); 
	}
}
