/*
 * Builds a PlaneContourHandler for an image set, taking the volume from VolumeUtil and the
 * patient-space transform from the TrafoStack.
 */
package com.dalvelia.seg.contour;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.renderer.IImageSetHandler;
import com.dalvelia.renderer.IImageSetHandlerConstr;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.renderer.vol.VolumeUtil;

public class PlaneContourHandlerConstr implements IImageSetHandlerConstr {
	@Override
	public IImageSetHandler createHandler(FilteredImageSet imgSet, TrafoStack tStack, IRenderer renderer, String chan) {
		// Without an image set or a transform stack, no handler is made and null is returned.
		if(imgSet==null || tStack==null) {
			return null;
		}
		return new PlaneContourHandler(VolumeUtil.getVolume(imgSet), tStack.getPatientSpaceTrafo());
	}
	@Override
	public IImageSetHandler createHandler(String id, IRenderer renderer, Object[] params) {
		return null;
	}
}
