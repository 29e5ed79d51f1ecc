package com.dalvelia.hp.internal.split;

import com.dalvelia.dicom.IInstance;

import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Holder for comparison data of an image set (instances)
 * 
 * Used to sort image sets according to a hanging protocol
 * definition
 * 
 */
public class ImageSetInsComp extends ImageSetComp {

  protected Map.Entry<String, List<IInstance>> imgSet;
  
  /**
   * A null selector leaves only the three fixed keys. The first instance of the list represents
   * the set, so the list must not be empty.
   */
  public ImageSetInsComp(Map.Entry<String, List<IInstance>> imgSet, DicomObject selector) {
    this.imgSet = imgSet;
    
    DicomElement selSeq = (selector != null ? selector.get(Tag.ImageSetSelectorSequence) : null);
    IInstance refIns = imgSet.getValue().get(0);
    init(refIns, selSeq);      
  }
  
  public Map.Entry<String, List<IInstance>> getImageSet() {
    return imgSet;
  }
  
}
