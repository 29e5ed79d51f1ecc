/*
 * Builds a BitMaskHandler for an image set from its volume and from the patient-space transform of
 * the given stack.
 */
package com.dalvelia.seg.bitmask;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.renderer.IImageSetHandler;
import com.dalvelia.renderer.IImageSetHandlerConstr;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.trafo.TrafoStack;
import com.dalvelia.renderer.vol.VolumeUtil;

public class BitMaskHandlerConstr implements IImageSetHandlerConstr {

  public IImageSetHandler createHandler(FilteredImageSet imgSet, TrafoStack tStack,
    IRenderer renderer, String chan) {
    // Without an image set or a transform stack no handler is built and null is returned.
    if (imgSet == null || tStack == null) {
      return null;
    } else {
      return new BitMaskHandler(VolumeUtil.getVolume(imgSet), tStack.getPatientSpaceTrafo());
    }
  }


  /**
   * This overload always returns null, so handlers come only from the image-set overload.
   */
  public IImageSetHandler createHandler(String id, IRenderer renderer, Object[] params) {
    return null;
  }

}
