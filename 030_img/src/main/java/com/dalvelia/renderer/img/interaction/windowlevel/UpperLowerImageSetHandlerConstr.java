/*
 * Decides from the DICOM Modality of a first instance whether an image set gets an
 * UpperLowerImageSetHandler. Only "NM" or "PT" qualify. The primary instances are checked first,
 * then the superimposed ones, and any other case yields null.
 */
package com.dalvelia.renderer.img.interaction.windowlevel;

import com.dalvelia.dicom.FilteredImageSet;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.renderer.IImageSetHandler;
import com.dalvelia.renderer.IImageSetHandlerConstr;
import com.dalvelia.renderer.IRenderer;
import com.dalvelia.renderer.state.IRendererStateProvider;
import com.dalvelia.renderer.trafo.TrafoStack;

import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class UpperLowerImageSetHandlerConstr implements
  IImageSetHandlerConstr
{

  public UpperLowerImageSetHandlerConstr() {
  }

  @Override
  public IImageSetHandler createHandler(FilteredImageSet imgSet, TrafoStack orientation,
                                        IRenderer ren, String rendererId)
  {
    if (imgSet == null)
      return null;

    // Only the first instance of each list is examined; a null or empty list falls through to the
    // next check.
    List<IInstance> insts = imgSet.getInstances();
    if (insts != null && !insts.isEmpty()) {
      DicomObject obj = insts.get(0).getDicomObject();
      String mod = obj.getString(Tag.Modality);
      if ("NM".equals(mod) || ("PT".equals(mod)))
        return new UpperLowerImageSetHandler((IRendererStateProvider) ren);
    }
    
    insts = imgSet.getSuperimposedInstances();
    if (insts != null && !insts.isEmpty()) {
      DicomObject obj = insts.get(0).getDicomObject();
      String mod = obj.getString(Tag.Modality);
      if ("NM".equals(mod) || ("PT".equals(mod)))
        return new UpperLowerImageSetHandler((IRendererStateProvider) ren);
    }
    return null;
   }

  /**
   * The spec-based variant never creates a handler.
   */
  @Override
  public IImageSetHandler createHandler(String spec, IRenderer ren, Object[] args) {
    return null;
  }

  
}
