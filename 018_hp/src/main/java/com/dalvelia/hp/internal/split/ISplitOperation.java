package com.dalvelia.hp.internal.split;

import com.dalvelia.dicom.IDicomNode;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ImageSetContainer;

import java.util.List;

import org.dcm4che2.data.DicomObject;

/**
 * Operation interface to split a study node hierarchy into image sets
 * according to a given hanging protocol
 * 
 */
public interface ISplitOperation {

  /**
   * Splits a whole root or the given nodes into the image sets that hp defines, returning them
   * with their container.
   */
  ImageSetContainer splitSort(DicomObject hp, IRoot root);
  ImageSetContainer splitSort(DicomObject hp, List<? extends IDicomNode> nodes);

}
