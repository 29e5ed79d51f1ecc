/*
 * Applies a DICOM sorting operations sequence to instances and splits 4D stacks, using sorters and
 * splitters loaded from extensions. Sorting recurses through the sequence: each operation except
 * the last groups the list into buckets. Each bucket is then sorted by the remaining operations,
 * and the results are joined in bucket order; the last operation sorts directly. split4DStacks
 * picks a splitter by the first instance's SOP Class UID.
 */
package com.dalvelia.dicom.sorting;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.imgset.ImageStack;
import com.dalvelia.osgi.OSGIFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class SortingFactory {

  protected static final SortingFactory instance = new SortingFactory();

  public static SortingFactory getInstance() {
    return instance;
  }

  /**
   * Keyed by sort-by category and built when the factory is constructed.
   */
  protected Map<String, IInstanceSorter> sorters = OSGIFactory.createExtensionsMap(IInstanceSorter.ExtPt, new InstanceSorterOSGIHandler());
  
  protected Map<String, IImageSetSplitter> splitters = OSGIFactory.createExtensionsMap(IImageSetSplitter.ExtPt, new ImageSetSplitterOSGIHandler());

  public List<IInstance> sortInstances(DicomObject ds, List<IInstance> toSort) {
    if( toSort == null || toSort.isEmpty() || toSort.size() == 1 )
      return toSort;
    
    // (0072,0600) sorting operations sequence
    DicomElement sorts = ds.get(Tag.SortingOperationsSequence);
    if( sorts == null )
      return toSort;
    
    return sortRek(toSort, sorts, 0);
  }

  protected List<IInstance> sortRek(List<IInstance> toSort, DicomElement sorts, int s) {
    // Covers an empty sequence; the recursion itself never passes the last index.
    if( s >= sorts.countItems() )
      return toSort;
    
    if( toSort.isEmpty() || toSort.size() == 1)
      return toSort;
    
    DicomObject sort = sorts.getDicomObject(s);
    // (0072,0602) sort-by category
    String sortCat = sort.getString(Tag.SortByCategory);
    // An item without a category is treated as ATTR.
    if( sortCat == null ) {
      sortCat = "ATTR";
    }

    IInstanceSorter sorter = sorters.get(sortCat);
    if( sorter == null ) {
      // An unknown category leaves this level unsorted, and later operations are not applied.
      System.out.println("WARN: No sorter found for " + sortCat);
    } else {
      // With three operations, level 0 splits into buckets, level 1 splits each bucket again, and
      // level 2 sorts each sub-bucket.
      if( s < sorts.countItems() -1 ) {
        List<IInstance> sorted = new ArrayList<IInstance>(toSort.size());
        List<List<IInstance>> buckets = sorter.buckets(sort, toSort);
        for( int i=0;i<buckets.size();i++ ) {
          sorted.addAll(sortRek(buckets.get(i), sorts, s+1));
        }
        return sorted;
      }
      else {
        toSort = sorter.sort(sort, toSort);
      }
    }
    return toSort;
  }
  
  public List<ImageStack> split4DStacks(ImageStack insts) {
    if( insts == null || insts.isEmpty() )
      return Collections.singletonList(insts);
    
    String sopClass = insts.get(0).getDicomObject().getString(Tag.SOPClassUID);
    IImageSetSplitter splitter = splitters.get(sopClass);
    if( splitter != null ) {
      return splitter.split(insts);
    }
    else {
      return Collections.singletonList(insts);
    }
  }
}
