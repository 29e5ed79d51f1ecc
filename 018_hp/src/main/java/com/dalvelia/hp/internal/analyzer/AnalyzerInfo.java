package com.dalvelia.hp.internal.analyzer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Holds additional information for hanging protocol analyzer.<br>
 * Further stores the modalities of the <code>Hanging Protocol Definition Sequence</code>
 * of the given dicom object and the number of non empty image sets. Additionally, if the hanging
 * protocol definition uses any prior studies.
 * <p>
 * Regarding complexity the following aspects are encapsulated:
 * <ul>
 *   <li><code>Number of non empty Image Sets > 0</code>(0072, 0020)</li>
 *   <li><code>Number of distinct Modalities > 1</code>(0008, 0060)</li>
 * </ul>
 *
 */
public class AnalyzerInfo {

  protected DicomObject dcm;
  protected int idxSrc;
  protected int idxHP;
  
  protected Set<String> modsAll;
  protected List<String[]> modsCrit;
  protected int imgSetCount;
  protected boolean priorsReferenced;

  /**
   * Expects dcm to carry both the Hanging Protocol Definition Sequence and the Image Sets
   * Sequence, since it counts the items of each.
   */
  public AnalyzerInfo(DicomObject dcm, int idxSrc, int idxHP) {
    this.modsAll = new HashSet<String>();
    this.dcm = dcm;
    this.idxSrc = idxSrc;
    this.idxHP = idxHP;
    
    DicomElement defSeq = dcm.get(Tag.HangingProtocolDefinitionSequence);
    // Only definition items that name a Modality add a criterion, so items without one impose no
    // condition in isMatch.
    modsCrit = new ArrayList<String[]>(defSeq.countItems());
    for (int d = 0; d < defSeq.countItems(); d++) {
      DicomObject defObj = defSeq.getDicomObject(d);
      String[] mods = defObj.getStrings(Tag.Modality);
      if (mods != null) {
        for (int i = 0; i < mods.length; i++) {
          modsAll.add(mods[i]);
        }
      }
      if (mods != null) {
        modsCrit.add(mods);
      }
    }
    
    DicomElement setSeq = dcm.get(Tag.ImageSetsSequence);
    // Counts items and then subtracts the empty ones, e.g. 4 items with 1 empty item gives 3.
    imgSetCount = setSeq.countItems();
    if (setSeq.countItems() > 0) {
      for (int i = 0; i < setSeq.countItems(); i++) {
        DicomObject setObj = setSeq.getDicomObject(i);
        if (setObj.isEmpty()) {
          imgSetCount--;
        }
      }
    }
    
    // (0072,0014) Number of Priors Referenced
    priorsReferenced = dcm.getInt(Tag.NumberOfPriorsReferenced, 0) > 0;
  }
  
  /**
   * True when there is any non-empty image set or more than one distinct modality, e.g. {CT, MR}
   * is complex even with no image sets.
   */
  public boolean isComplex() {
    return imgSetCount > 0 || modsAll.size() > 1;
  }

  /**
   * True when no definition item names a modality, so the protocol places no modality restriction.
   */
  public boolean isMatchAll() {
    return modsAll.isEmpty();
  }
  
  /**
   * Within one criterion, any listed modality is enough; every criterion must be met. With no
   * criteria the result is true.
   */
  public boolean isMatch(Set<String> availMods, int nrOfPriors) {
    for (int i = 0; i < modsCrit.size(); i++) {
      String[] crit = modsCrit.get(i);
      boolean match = false;
      // Stops at the first modality found in availMods.
      for (int j = 0; j < crit.length && !match; match = availMods.contains(crit[j]), j++);
      if (!match) {
        return false;
      }
    }//for mods criteria

    return true;
  }

  @Override
  public String toString() {
    // Sorted because HashSet order is unspecified, so the output stays stable.
    String[] mods = modsAll.toArray(new String[modsAll.size()]);
    Arrays.sort(mods);

    StringBuilder buf = new StringBuilder();
    // Name is left-justified and padded to 15 characters to keep columns aligned.
    buf.append(String.format("%1$-15s", dcm.getString(Tag.HangingProtocolName)));
    buf.append(new StringBuilder(" (").append(imgSetCount).append(") ").toString());
    buf.append(new StringBuilder(" ").append(isComplex() ? "C" : ".").append(" ").toString());
    buf.append(" [");
    for (int i = 0; i < mods.length; i++) {
      buf.append(mods[i]);
      if (i < mods.length-1) {
        buf.append(", ");
      }
    }
    buf.append("] ");
    return buf.toString();
  }
  
}
