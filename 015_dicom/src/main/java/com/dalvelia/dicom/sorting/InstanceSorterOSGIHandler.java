/*
 * Builds instance sorters from extension entries: the class attribute is instantiated and cast,
 * and the sortByCategory attribute is its lookup key.
 */
package com.dalvelia.dicom.sorting;

import com.dalvelia.osgi.IOSGIHandler;
import com.dalvelia.osgi.OSGIAccess;

public class InstanceSorterOSGIHandler implements IOSGIHandler<String, IInstanceSorter> {

  @Override
  public IInstanceSorter createRuntime(OSGIAccess access) {
    return (IInstanceSorter) access.createExecutable("class");
  }

  @Override
  public String getKey(OSGIAccess access) {
    return access.getAttribute("sortByCategory");
  }

}
