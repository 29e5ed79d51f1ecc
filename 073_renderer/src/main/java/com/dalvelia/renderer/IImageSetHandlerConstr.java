package com.dalvelia.renderer;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.renderer.trafo.TrafoStack;

/**
 * Creates the image set handlers of a renderer (extension point
 * {@link com.dalvelia.renderer.imageset.ImageSetHandlerFactory#ExtPt}).
 */
public interface IImageSetHandlerConstr {

	/**
	 * @return null when the renderer needs no handler of this kind
	 */
	public IImageSetHandler createHandler(FilteredImageSet imgSet, TrafoStack tStack, IRenderer renderer, String chan);

	/**
	 * @return the handler named id, null when it is not of this constructor
	 */
	public IImageSetHandler createHandler(String id, IRenderer renderer, Object[] params);
}
