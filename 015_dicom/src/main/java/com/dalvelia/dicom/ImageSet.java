/*
 * Groups series fragments, keyed by string, under a name and number, and splits them into a
 * FilteredImageSet of pixel, superimposed and non-pixel stacks. An optional DICOM object drives
 * the split. With no filter items, fragments are split by meta status and, when a blending type is
 * given, by modality, and the result is cached per blending mode. With filter items, each item
 * narrows the fragments in turn by comparing one attribute against allowed values. update merges
 * another set's fragments and drops both caches, and the key is built lazily from the set number
 * and the fragment keys.
 */
package com.dalvelia.dicom;

import com.dalvelia.dicom.imgset.ImageStack;
import com.dalvelia.dicom.sorting.SortingFactory;
import com.dalvelia.utils.IntHashtable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;

public class ImageSet {
    /**
     * Tags whose value is taken to hold for a whole fragment, so perform checks only the first
     * instance. Only the tag later compared against "CT" and "MR" is registered, and the stored
     * object merely marks presence.
     */
    protected static final IntHashtable<Object> isSeriesLevel = new IntHashtable<Object>();
    static {
        isSeriesLevel.put(0x00080060, new Object());
    }

    public static List<IInstance> getSortedInstances(DicomObject ds, List<IInstance> instances) {
        return SortingFactory.getInstance().sortInstances(ds, instances);
    }

    protected String name;
    /**
     * Series fragments keyed by string; filter reads element 0 of each list, so every list is
     * expected to be non-empty.
     */
    protected Map<String, List<IInstance>> instances;
    protected int imgSetNr;
    /**
     * Results of the unfiltered split, one without and one with a blending type; filterCached
     * fills them lazily and update clears them.
     */
    protected FilteredImageSet cachedFiltered;
    protected FilteredImageSet cachedFilteredBlended;
    protected String key;

    public ImageSet(String name, Map<String, List<IInstance>> instances, int imgSetNr) {
        this.name = name;
        this.instances = instances;
        this.imgSetNr = imgSetNr;
    }
    public void setImgSetNr(int imgSetNr) {
        this.imgSetNr = imgSetNr;
    }
    /**
     * Fragments from the other set replace entries with the same key, and new keys are added; both
     * caches are cleared because they were computed from the old map.
     */
    public void update(ImageSet imageSet) {
        Iterator<String> itr = imageSet.instances.keySet().iterator();
        String key;
        while (itr.hasNext()) {
            key = itr.next();
            instances.put(key, imageSet.instances.get(key));
        }
        cachedFiltered = null;
        cachedFilteredBlended = null;
    }
    public String getName() {
        return name;
    }
    public int getImageSetNr() {
        return imgSetNr;
    }
    public FilteredImageSet getFilteredImageSet(DicomObject ds) {
    	return filter(ds);
    }
    /**
     * Double-checked lazy build: for set number 3 and two fragments, the key is "3_" followed by
     * both fragment keys in the map's iteration order.
     */
    public String getKey() {
        if (key == null) {
            synchronized (this) {
                if (key == null) {
                    StringBuilder buff = new StringBuilder();
                    buff.append(imgSetNr + "_");
                    Iterator<List<IInstance>> itr = instances.values().iterator();
                    while (itr.hasNext()) {
                        buff.append(InstanceKeyGen.createKey(itr.next()));
                    }
                    key = buff.toString();
                }
            }
        }
        return key;
    }
    public Map<String, List<IInstance>> accessImageInstances() {
        return instances;
    }
    /**
     * A null ds yields an uncached, unblended split; a ds without filter items yields the cached
     * split for its blending type; otherwise the filter items are applied in order.
     */
    protected FilteredImageSet filter(DicomObject ds) {
    	if (ds != null) {
            String blendingType = ds.getString(0x00720500);
            DicomElement fos = ds.get(0x00720400);
            if (fos == null || fos.isEmpty()) {
                return filterCached(blendingType);
            }
            else {
                return filter(fos, blendingType);
            }
    	}
 
        return filter((String)null);
    }

    /**
     * Separate caches exist because a blending type changes the split. Every non-null blending
     * type shares the one blended cache, since filter(String) only tests it for null.
     */
    protected FilteredImageSet filterCached(String blendingType) {
        if (blendingType == null) {
            if (cachedFiltered != null) {
                return cachedFiltered;
            }
            synchronized (this) {
                // The check is repeated inside the lock so that two threads cannot both build the
                // split.
                if (cachedFiltered != null) {
                    return cachedFiltered;
                }
                cachedFiltered = filter(blendingType);
            }
            return cachedFiltered;
        }
        if (cachedFilteredBlended != null) {
            return cachedFilteredBlended;
        }
        synchronized (this) {
            if (cachedFilteredBlended != null) {
                return cachedFilteredBlended;
            }
            cachedFilteredBlended = filter(blendingType);
        }
        return cachedFilteredBlended;
    }
    /**
     * Without a blending type, every non-meta fragment goes to the pixel stack. With one, the
     * modalities of all fragments are gathered first so determineSuperimposed can tell whether CT
     * is present.
     */
    protected FilteredImageSet filter(String blendingType) {
        ImageStack pixels = null;
        ImageStack superimposed = null;
        ImageStack nonpixels = null;
        Set<String> modalitiesInSet = null;

        if (blendingType != null) {
            modalitiesInSet = new HashSet<String>();
            Iterator<List<IInstance>> instItr = instances.values().iterator();
            while (instItr.hasNext()) {
                // Each fragment contributes only the modality of its first instance.
                modalitiesInSet.add(instItr.next().get(0).getDicomObject().getString(0x00080060));
            }
        }
        List<IInstance> seriesFragment;
        Iterator<List<IInstance>> instItr = instances.values().iterator();
        while (instItr.hasNext()) {
            seriesFragment = instItr.next();
            // The first instance decides for the whole fragment, and meta fragments go to the
            // non-pixel stack whatever the blending type.
            if (!seriesFragment.get(0).isMeta(instances)) {
                if (determineSuperimposed(blendingType, seriesFragment.get(0).getDicomObject(), modalitiesInSet)) {
                    if (superimposed == null) {
                        // The first fragment seeds a new stack and later ones are appended, so a
                        // stack stays null when nothing falls into it.
                        superimposed = new ImageStack(seriesFragment);
                    }
                    else {
                        superimposed.addAll(seriesFragment);
                    }
                }
                else {
                    if (pixels == null) {
                        pixels = new ImageStack(seriesFragment);
                    }
                    else {
                        pixels.addAll(seriesFragment);
                    }
                }
            }
            else {
                if (nonpixels == null) {
                    nonpixels = new ImageStack(seriesFragment);
                }
                else {
                    nonpixels.addAll(seriesFragment);
                }
            }
        }
        
        return new FilteredImageSet(pixels, superimposed, nonpixels);
    }
    /**
     * With a blending type, a CT fragment stays in the pixel stack. An MR fragment also stays
     * there unless the set holds CT, in which case it is superimposed. Any other modality is
     * superimposed.
     */
    protected boolean determineSuperimposed(String blendingType, DicomObject dcmObj, Set<String> modalitiesInSet) {
        if (blendingType == null) {
            return false;
        }
        String modality = dcmObj.getString(0x00080060);

        if (modality.equals("CT")) {
            return false;
        }
        else if (modality.equals("MR") && !modalitiesInSet.contains("CT")) {
            return false;
        }

        return true;
    }
    /**
     * Per-fragment output of perform; a list stays null when no instance of the fragment matched
     * that category.
     */
    protected class FilterResult {
        List<IInstance> pixels = null;
        List<IInstance> superimposed = null;
        List<IInstance> nonpixels = null;
    }
    /**
     * Each filter item is applied to the fragments still in play. For example, with two items and
     * fragments A and B, if only A has pixel matches for item one, item two is tested on A alone.
     */
    protected FilteredImageSet filter(DicomElement fos, String blendingType) {
        ImageStack pixels = null;
        ImageStack superimposed = null;
        ImageStack nonpixels = null;
        
        Map<String, List<IInstance>> filtered = new HashMap<String, List<IInstance>>();
        Map<String, List<IInstance>> unfiltered = instances;
        
        DicomObject filter;
        Iterator<Map.Entry<String, List<IInstance>>> itr;
        Map.Entry<String, List<IInstance>> entry;
        FilterResult res;
        // Each fragment gets a fresh result object, so no fields carry over from earlier fragments.
        for (int i = 0; i < fos.countItems(); i++) {
            filter = fos.getDicomObject(i);
            itr = unfiltered.entrySet().iterator();
            while (itr.hasNext()) {
                entry = itr.next();
                res = new FilterResult();
                perform(filter, entry.getValue(), res);
                // Only a fragment with at least one matching pixel instance survives into the next
                // round; earlier rounds use pixel matches solely to decide survival.
                if (res.pixels != null) {
                    filtered.put(entry.getKey(), entry.getValue());
                    if (i == fos.countItems() - 1) {
                        if (pixels == null) {
                            pixels = new ImageStack(res.pixels);
                        }
                        else {
                            pixels.addAll(res.pixels);
                        }
                    }
                }
                if (res.superimposed != null) {
                    if (superimposed == null) {
                        superimposed = new ImageStack(res.superimposed);
                    }
                    else {
                        superimposed.addAll(res.superimposed);
                    }
                }
                // Non-pixel matches are appended in every round, not just the last.
                if (res.nonpixels != null) {
                    if (nonpixels == null) {
                        nonpixels = new ImageStack(res.nonpixels);
                    }
                    else {
                        nonpixels.addAll(res.nonpixels);
                    }
                }
            }
            // The survivors become the input for the next item, keeping their map keys.
            unfiltered = filtered;
            filtered = new HashMap<String, List<IInstance>>();
        }
        // The pixel stack holds the matching pixel instances of the last filter.
        return new FilteredImageSet(pixels, superimposed, nonpixels);
    }
    /**
     * Tests one filter item against one fragment and records the matches in result.
     */
    protected void perform(DicomObject sel, List<IInstance> instances, FilterResult result) {
        if (instances == null || instances.isEmpty()) {
            return;
        }
        // Filter-by Attribute Presence: PRESENT keeps the instances that have the attribute,
        // NOT_PRESENT those that lack it; without it an instance lacking the attribute never matches.
        boolean matchIfNull = "NOT_PRESENT".equals(sel.getString(0x00720404));
        int[] selAttr = null;
        String[] vals = null;
        String caVR = sel.getString(0x00720050);
        // For a sequence-valued item, the lookup path is the item's attribute followed by a fixed
        // nested attribute, and the allowed values come from the first item of the selector
        // sequence. Otherwise the path is the single attribute and the values are read straight
        // from the item.
        if ("SQ".equals(caVR)) {
            selAttr = new int[]{sel.getInt(0x00720026), 0x00080100};
            DicomElement scSeq = sel.get(0x00720080);
            vals = scSeq.getDicomObject().getStrings(0x00080100);
        }
        else {
            selAttr = new int[]{sel.getInt(0x00720026)};
            vals = sel.getStrings(0x00720062);
        }
        IInstance inst;
        boolean equal;
        // For series-level attributes, the first instance decides for the whole fragment, and the
        // original list is stored as-is under pixels or non-pixels depending on whether that
        // instance has pixels.
        if (isSeriesLevel.get(selAttr[0]) != null) {
            inst = instances.get(0);
            equal = compare(matchIfNull, inst.getDicomObject(), selAttr, vals);
            if (equal) {
                if (inst.hasPixels()) {
                    result.pixels = instances;
                }
                else {
                    result.nonpixels = instances;
                }
            }
            return;
        }
        // Otherwise each instance is tested on its own, and matches go into new lists sized to the
        // fragment.
        for (int i = 0; i < instances.size(); i++) {
            inst = instances.get(i);
            equal = compare(matchIfNull, inst.getDicomObject(), selAttr, vals);
            if (equal) {
                if (inst.hasPixels()) {
                    if (result.pixels == null) {
                        result.pixels = new ArrayList<IInstance>(instances.size());
                    }
                    result.pixels.add(inst);
                }
                else {
                    if (result.nonpixels == null) {
                        result.nonpixels = new ArrayList<IInstance>(instances.size());
                    }
                    result.nonpixels.add(inst);
                }
            }
        }
    }
    /**
     * The last entry of selAttrs is the attribute that is compared; the entries before it are
     * sequences descended through their first item.
     */
    private boolean compare(boolean matchIfNull, DicomObject dcmObj, int[] selAttrs, String[] vals) {
        int selAttr = selAttrs[selAttrs.length - 1];
        DicomElement seq;
        // A missing or empty sequence is skipped, so the lookup stays at the current level instead
        // of failing.
        for (int i = 0; i < selAttrs.length - 1; i++) {
            seq = dcmObj.get(selAttrs[i]);
            if (seq != null && !seq.isEmpty()) {
                dcmObj = seq.getDicomObject();
            }
        }
        String comp = dcmObj.getString(selAttr);
        if (comp == null) {
            if (matchIfNull) {
                return true;
            }
            return false;
        }
        // A filter by attribute presence has no values to compare.
        if (vals == null) {
            return !matchIfNull;
        }
        boolean equal = false;
        // An exact string match with any allowed value is enough; for vals {"CT","MR"} and comp
        // "MR", the loop stops at the second value with true.
        for (int v = 0; v < vals.length && !equal; v++) {
            equal = vals[v].equals(comp);
        }
        return equal;
    }
    /**
     * Lists the number, identity hash, key and name, then each fragment key with its instance
     * count; calling it builds the key if it is not yet set.
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("Nr:   " + imgSetNr + "\n");
        buf.append("Hash: " + hashCode() + "\n");
        buf.append("Key:  " + getKey() + "\n");
        buf.append("Name: " + name + "\n");
        Iterator<Map.Entry<String, List<IInstance>>> itr = instances.entrySet().iterator();
        Map.Entry<String, List<IInstance>> e; 
        while (itr.hasNext()) {
            e = itr.next();
            buf.append("  " + e.getKey() + " " + e.getValue().size() + "\n");
        }
        return buf.toString();
    }
}
