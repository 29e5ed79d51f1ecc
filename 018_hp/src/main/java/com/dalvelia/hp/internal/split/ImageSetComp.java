/*
 * Builds a sort key for an image set from one reference instance: one value per image set
 * selector, then series date, acquisition date and the instance key. Keys are compared slot by
 * slot as strings, and subclasses fill them by calling init from their constructors.
 */
package com.dalvelia.hp.internal.split;

import com.dalvelia.dicom.IInstance;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Holder for comparison data of an image set/instance
 * 
 * Used to sort image sets according to a hanging protocol
 * definition.
 * 
 */
public class ImageSetComp implements Comparable<ImageSetComp> {

  protected static final String NULL = "NULL";
  protected String[] comp;
  protected int[] sort; 
  
  protected void init(IInstance refIns, DicomElement selSeq) {

    DicomObject refObj = refIns.getDicomObject();
    
    int c = 0;
    // Three fixed slots follow the selector slots; with two selectors, indices 0-1 hold selector
    // values, 2 the series date, 3 the acquisition date and 4 the key.
    comp = new String[3 + (selSeq != null ? selSeq.countItems() : 0)];
    sort = new int[comp.length];
    if (selSeq != null) {
      for (; c < selSeq.countItems(); c++) {
        DicomObject selObj = selSeq.getDicomObject(c);
        String selAttrVR = selObj.getString(Tag.SelectorAttributeVR, "CS");
        sort[c] = 1; // ascending 
        if (selAttrVR.equals("SQ")) {
          // A sequence value cannot be read as a string, so the NULL placeholder is stored and
          // compares equal across image sets.
          comp[c] = NULL;
        }
        else {
          comp[c] = refObj.getString(selObj.getInt(Tag.SelectorAttribute), NULL);
        }
      }//for image set selectors
    }

    sort[c] = 1; // ascending 
    comp[c++] = refObj.getString(Tag.SeriesDate, NULL);
    sort[c] = 1; // ascending                     
    comp[c++] = refObj.getString(Tag.AcquisitionDate, NULL);
    sort[c] = 1; // ascending
    comp[c] = refIns.getKey();
  }
  
  @Override
  public int compareTo(ImageSetComp o) {
    int dif = 0;
    // Stops at the first differing slot; every sort factor is 1, so the order is ascending and
    // lexicographic per slot.
    for (int c = 0; dif == 0 && c < comp.length; dif = sort[c] * comp[c].compareTo(o.comp[c++]));
    return dif;
  }
}
