package com.dalvelia.hp.internal.split;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IRefInstance;
import com.dalvelia.dicom.ImageSet;

import java.util.Iterator;
import java.util.List;

/**
 * Holder for comparison data of an image set (ImageSet object)
 * 
 * Used to sort image sets according to a hanging protocol
 * definition
 * 
 */
public class ImageSetObjComp extends ImageSetComp {

  protected ImageSet imgSet;
  
  /**
   * Uses the first list's first instance that is not an IRefInstance. If there is none, it uses
   * the last IRefInstance seen. The set needs at least one instance list.
   */
  public ImageSetObjComp(ImageSet imgSet) {
    this.imgSet = imgSet;
    
    IInstance regular = null;
    IInstance fallback = null;
    Iterator<List<IInstance>> itr = imgSet.accessImageInstances().values().iterator();
    // Stops as soon as a regular instance is found.
    while (itr.hasNext() && regular == null) {
      IInstance ins = itr.next().get(0);
      if (ins instanceof IRefInstance) {
        fallback = ins;
      }
      else {
        regular = ins;
      }
    }
    
    init(regular != null ? regular : fallback, null);
    
  }
  
  public ImageSet getImageSet() {
    return imgSet;
  }
  
}
