package com.dalvelia.ui.hpparser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class HPParser {

  protected DicomObject hp;

  public HPParser(DicomObject hp) {
    this.hp = hp;
  }

  /**
   * Returns the hanging protocol name.
   */
  public String getHPName() {
    return hp.getString(Tag.HangingProtocolName);
  }

  /**
   * Returns the hanging protocol description.
   */
  public String getHPDesc() {
    return hp.getString(Tag.HangingProtocolDescription);
  }

 /**
   * Returns the UI exclude entries stored in the private DALVELIA-HANGING block.
   */
  public Set<String> getUiExcludes() {
    // The private element is looked up through the "DALVELIA-HANGING" creator, so its actual tag
    // depends on which private block that creator holds in this object.
    String[] excl = hp.getStrings(hp.resolveTag(0x00950011, "DALVELIA-HANGING"));
    if (excl == null) {
      // An absent element yields an immutable empty set, while a present one yields a new mutable
      // set, so callers must not add to the result.
      return Collections.emptySet();
    }
    // Duplicate entries collapse into one, and the stored order is not kept.
    return new HashSet<String>(Arrays.asList (excl));
  }

  /**
   * Returns the UI include entries stored in the private DALVELIA-HANGING block.
   */
  public Set<String> getUiIncludes() {
    String[] incl = hp.getStrings(hp.resolveTag(0x00950012, "DALVELIA-HANGING"));
    if (incl == null) {
      return Collections.emptySet();
    }
    return new HashSet<String>(Arrays.asList (incl));
  }

  /**
   * Return all display sets whose presentation group matches the passed page index.
   */
  public List<DicomObject> getDisplaySets(int pgIndex) {
    List<DicomObject> displaySets = new ArrayList<DicomObject>();
    // This assumes the protocol has a Display Sets Sequence, because there is no null check before
    // countItems().
    DicomElement dss = hp.get(Tag.DisplaySetsSequence);
    for (int i = 0; i < dss.countItems(); i++) {
      DicomObject ds = dss.getDicomObject(i);
      // An item without a presentation group reads as whatever default getInt gives, so it is
      // matched only when pgIndex equals that default.
      if (ds.getInt(Tag.DisplaySetPresentationGroup) == pgIndex) {
        displaySets.add(ds);
      }
    }
    return displaySets;
  }

  /**
   * Returns the total number of display sets in the passed HP.
   */
  public int getNumberOfDisplaySets() {
    return hp.get(Tag.DisplaySetsSequence).countItems();
  }

  /**
   * Retrieves the linked display set objects.
   */
  public List<DicomObject> getLinkedDisplaySets() {
    DicomElement navis = hp.get(Tag.NavigationIndicatorSequence);
    if (navis == null) {
      // An absent sequence returns null rather than an empty list, so callers have to tell the two
      // apart.
      return null;
    }
    List<DicomObject> linkedDisplaySets = new ArrayList<DicomObject>(navis.countItems());
    for (int i = 0; i < navis.countItems(); i++) {
      linkedDisplaySets.add(navis.getDicomObject(i));
    }
    return linkedDisplaySets;
  }

  /**
   * Retrieves the display synchronization objects.
   */
  public List<DicomObject> getSyncedDisplaySets() {
    DicomElement syncs = hp.get(Tag.SynchronizedScrollingSequence);
    if (syncs == null) {
      return null;
    }
    List<DicomObject> syncedDisplaySets = new ArrayList<DicomObject>(syncs.countItems());
    for (int i = 0; i < syncs.countItems(); i++) {
      syncedDisplaySets.add(syncs.getDicomObject(i));
    }
    return syncedDisplaySets;
  }
}
