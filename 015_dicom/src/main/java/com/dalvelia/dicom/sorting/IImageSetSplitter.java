/*
 * Extension contract that splits one image stack into several stacks; implementations register
 * under the ExtPt point.
 */
package com.dalvelia.dicom.sorting;

import com.dalvelia.dicom.imgset.ImageStack;

import java.util.List;

public interface IImageSetSplitter {

  public static final String ExtPt = "com.dalvelia.dicom.ImageSetSplitter";

  public List<ImageStack> split(ImageStack instances);
}
