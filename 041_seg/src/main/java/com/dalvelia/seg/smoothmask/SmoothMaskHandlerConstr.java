/*
 * Builds a SmoothMaskHandler from an image set's volume and the trafo stack's patient-space
 * transform, and returns null when either input is null. The id-based variant always returns null.
 */
package com.dalvelia.seg.smoothmask;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.renderer.IImageSetHandler;
import com.dalvelia.renderer.IImageSetHandlerConstr;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.renderer.vol.VolumeUtil;

public class SmoothMaskHandlerConstr implements IImageSetHandlerConstr {

	public IImageSetHandler createHandler(FilteredImageSet imgSet, TrafoStack tStack, IRenderer renderer, String chan) {
		if (imgSet == null || tStack == null) return null;
		return new SmoothMaskHandler(VolumeUtil.getVolume(imgSet), tStack.getPatientSpaceTrafo());
	}

	public IImageSetHandler createHandler(String id, IRenderer renderer, Object[] params) {
		return null;
	}

}
