/*
 * Builds a burnt-in overlay handler for an image set only when the renderer is an ImageRenderer
 * and its instance's DICOM header reports a burnt-in overlay. In every other case it returns null,
 * as the id-based overload always does, so no handler is attached.
 */
package com.dalvelia.renderer.tail.img.image.internal.burntinoverlay;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.util.DcmValue;
import com.dalvelia.renderer.IImageSetHandler;
import com.dalvelia.renderer.IImageSetHandlerConstr;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.tail.img.image.ImageRenderer;
import com.dalvelia.renderer.trafo.TrafoStack;

public class BurntInOverlayHandlerConstr implements IImageSetHandlerConstr {

	@Override
	public IImageSetHandler createHandler(FilteredImageSet imgSet,
			TrafoStack trafo, IRenderer renderer, String chan) { 
		// Returning null rather than throwing signals that this constructor does not apply to the
		// renderer.
		if( ! (renderer instanceof ImageRenderer ) )
			return null;
		ImageRenderer iRenderer = (ImageRenderer)renderer;
		IInstance inst = iRenderer.getInstance();
		if( ! DcmValue.hasBurntInOverlay( inst.getDicomObject() ) )
			return null;
		return new BurntInOverlayHandler( inst );
	}

	@Override
	public IImageSetHandler createHandler(String id, IRenderer renderer,
			Object[] params) {
		return null;
	}
}
