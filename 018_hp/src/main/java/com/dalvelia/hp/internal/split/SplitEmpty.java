/*
 * Ignores the study content: both methods return a container that holds the given hanging protocol
 * and one image set named "series.0" with no instances.
 */
package com.dalvelia.hp.internal.split;

import com.dalvelia.dicom.IDicomNode;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ImageSet;
import com.dalvelia.dicom.ImageSetContainer;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;

/**
 * Split operation class that does not split anything
 * 
 * Returns a container with a single empty image set
 * 
 */
public class SplitEmpty implements ISplitOperation {

  @Override
  public ImageSetContainer splitSort(DicomObject hp, IRoot root) {
    
    ImageSetContainer imageSets = new ImageSetContainer();
    imageSets.setHangingProtocol(hp);

    // This map is the immutable empty map, so adding to it throws UnsupportedOperationException.
    Map<String, List<IInstance>> insts = Collections.emptyMap();
    ImageSet imgSet = new ImageSet("series.0", insts, 1);    
    imageSets.addImageSet(imgSet);
    
    return imageSets;
  }

  @Override
  public ImageSetContainer splitSort(DicomObject hp, List<? extends IDicomNode> nodes) {
    
    ImageSetContainer imageSets = new ImageSetContainer();
    imageSets.setHangingProtocol(hp);

    Map<String, List<IInstance>> insts = Collections.emptyMap();
    ImageSet imgSet = new ImageSet("series.0", insts, 1);    
    imageSets.addImageSet(imgSet);
    
    return imageSets;
  }

}
