/*
 * Builds image-set splitters from extension entries: the class attribute is instantiated and cast,
 * and the sopclass attribute is its lookup key.
 */
package com.dalvelia.dicom.sorting;

import com.dalvelia.osgi.IOSGIHandler;
import com.dalvelia.osgi.OSGIAccess;

public class ImageSetSplitterOSGIHandler implements IOSGIHandler<String, IImageSetSplitter> {

  @Override
  public IImageSetSplitter createRuntime(OSGIAccess access) {
    return (IImageSetSplitter) access.createExecutable("class");
  }

  @Override
  public String getKey(OSGIAccess access) {
    return access.getAttribute("sopclass");
  }

}
