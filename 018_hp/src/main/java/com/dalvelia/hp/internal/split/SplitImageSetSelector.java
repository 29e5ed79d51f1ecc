/*
 * Splits DICOM data into hanging-protocol image sets by applying the image set selector items of
 * each image set in the protocol. Data enters through one of the splitSort methods. The append
 * overloads walk it from patient or study down to series, subsets or single instances.
 * rekFilterGroup and compare then filter and group it, sortGrouping orders the result, and
 * checkGrouping cuts it into image sets. Map keys carry the grouping: each entry whose key starts
 * with "GRP." becomes an image set of its own, while all other entries, keyed by series instance
 * UID, are merged into one. Instances that carry a reference check are set aside during grouping
 * and later attached to the groups whose series they reference.
 */
package com.dalvelia.hp.internal.split;

import com.dalvelia.dicom.IDicomNode;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IPatient;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.ISeriesSubset;
import com.dalvelia.dicom.IStudy;
import com.dalvelia.dicom.ImageSet;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.dicom.InstanceUtils;
import com.dalvelia.utils.IntHashtable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * basic splitting implementation. it follows the image set selection criteria of the hanging protocol to split the data into image sets.
 */
public class SplitImageSetSelector implements ISplitOperation {
	
	
	/**
	 * selector attributes that are compared on the series level instead of each instance
	 */
	protected static final IntHashtable<Object> isSeriesLevel = new IntHashtable<Object>();
	
	static {
		// Only the modality is registered. The table serves as a set, since only a non-null get
		// result is checked, so the stored object means nothing. For registered attributes
		// rekFilterGroup compares the series object once and keeps or drops all of its instances
		// together.
		isSeriesLevel.put(Tag.Modality, new Object());
	}
	
	/**
	 * generate an image set container from the hanging protocol and the data root. the sorting and grouping as well as the split are done
	 * following the parameters.<br>
	 * @param hp is the hanging protocol
	 * @param root is the root which has to be sorted by the parameters defined in <i>hp</i>
	 */
	public ImageSetContainer splitSort(DicomObject hp, IRoot root) {
		ImageSetContainer imageSets = new ImageSetContainer();
		DicomElement iss = hp.get(Tag.ImageSetsSequence);
		for(int i = 0; i < iss.countItems(); i++) {
			// The item index i is passed as the counter, so a selector's first image set is named
			// "series.i" and numbered i+1; for item 0 that gives "series.0" with number 1.
			List<ImageSet> imgs = split(i, iss.getDicomObject(i), root);
			if(!imgs.isEmpty()) {
				for(int im = 0; im < imgs.size(); im++) {
					imageSets.addImageSet(imgs.get(im));
				}
			}else {
				// A selector that yields nothing still gets a placeholder set numbered i+1, so the
				// sets built for later selectors keep their positions in the container.
				imageSets.addImageSet(new ImageSet("Empty", new HashMap<String, List<IInstance>>(), i + 1));
			}
		}
		
		// The protocol-level time-based sequence is applied after all selectors have run. It
		// replaces the container built so far with a new one whose sets come from TimeBasedSplit.
		DicomElement tbs = hp.get(Tag.TimeBasedImageSetsSequence);
		if(tbs!=null) {
			imageSets = createTimeBasedImageSets(imageSets, tbs);
		}
		
		// The protocol is set on the final container, so a container replaced by the time-based
		// split carries it as well.
		imageSets.setHangingProtocol(hp);
		return imageSets;
	}
	
	/**
	 * splits all image sets of the container by the time based image sets sequence. empty results are skipped.
	 * @param imageSetCont is the container holding the image sets to split
	 * @param tbs is the time based image sets sequence
	 * @return a new container with the time based image sets
	 */
	protected ImageSetContainer createTimeBasedImageSets(ImageSetContainer imageSetCont, DicomElement tbs) {
		// Instance maps are taken from every set in container order, including placeholder "Empty"
		// sets, whose maps are empty.
		List<Map<String, List<IInstance>>> imgsSets = new ArrayList<Map<String, List<IInstance>>>(imageSetCont.getImageSetSize());
		for(int i = 0; i < imageSetCont.getImageSetSize(); i++) {
			imgsSets.add(imageSetCont.getImageSet(i).accessImageInstances());
		}
		
		ImageSetContainer splittedCont = new ImageSetContainer();
		// Numbering starts at 0 here, and each result is named "series." followed by the number
		// TimeBasedSplit assigned to it.
		List<TimeBasedSplit.TImgSet> timedSets = new TimeBasedSplit().split(imgsSets, 0, tbs);
		for(int im = 0; im < timedSets.size(); im++) {
			TimeBasedSplit.TImgSet timedSet = timedSets.get(im);
			// Empty time-based results are dropped, so unlike splitSort this step adds no
			// placeholders.
			if(!timedSet.imgsSet.isEmpty()) {
				splittedCont.addImageSet(new ImageSet("series."+timedSet.imgSetNumber, timedSet.imgsSet, timedSet.imgSetNumber));
			}
		}
		return splittedCont;
	}
	

	/**
	 * split and the related sub steps such as grouping. after all criteria checks and selections, the groups are sorted and the entries
	 * marked with GRP. become image sets of their own, the rest is combined into one image set.<br>
	 * @param imageSetCounter is the number used for naming the created image sets
	 * @param selector is the current image set selector
	 * @param root is the data root
	 * @return the list of image sets
	 */
	protected List<ImageSet> split(int imageSetCounter, DicomObject selector, IRoot root) {
	    // One map gathers entries from all studies, keyed by series UID or by a "GRP." key. refs
	    // gathers the instances with a reference check that grouping set aside.
	    Map<String, List<IInstance>> instances = new HashMap<String, List<IInstance>>();
	    List<IInstance> refs = new ArrayList<IInstance>();
	    List<ImageSet> imgs = new ArrayList<ImageSet>();
	    if(root!=null) {
		    Iterator<IStudy> studyItr = root.getStudies();
		    while(studyItr.hasNext()) {
		    	append(selector, instances, studyItr.next(), refs);
		    }
	    }else {
	    	// With no root, a single set with an empty map is produced. The name reads the counter
	    	// before the increment and the number reads it after, so counter 0 gives "series.0"
	    	// numbered 1. Sorting then sees an empty map and adds nothing more.
	    	imgs.add(new ImageSet("series."+(imageSetCounter++), instances, imageSetCounter));
	    }
	    // sortGrouping must run before checkGrouping, which removes "GRP." entries from the sorted
	    // list while iterating it and so needs that list to be mutable whenever it is non-empty.
	    List<Map.Entry<String, List<IInstance>>> sorted = sortGrouping(instances, selector);
	    List<Map<String, List<IInstance>>> imgsSets = checkGrouping(sorted, refs);
	    
		// A selector-level time-based sequence decides whether the grouped maps are split further
		// by time or simply numbered in order.
		DicomElement tbs = selector.get(Tag.TimeBasedImageSetsSequence);
		if(tbs!=null) {
			createTimeBasedImageSets(imgs, imgsSets, imageSetCounter, tbs);
		}else {
			createSimpleImageSets(imgs, imgsSets, imageSetCounter);
		}
	    return imgs;
	}
	
	/**
	 * splits the grouped instances by the time based image sets sequence and adds the results to <i>imgs</i>.
	 * @param imgs receives the created image sets
	 * @param imgsSets are the grouped instances
	 * @param imageSetCounter is the first image set number
	 * @param tbs is the time based image sets sequence
	 */
	protected void createTimeBasedImageSets(List<ImageSet> imgs, List<Map<String, List<IInstance>>> imgsSets, int imageSetCounter, DicomElement tbs) {
		// Unlike the container variant, this one keeps empty time-based results.
		List<TimeBasedSplit.TImgSet> timedSets = new TimeBasedSplit().split(imgsSets, imageSetCounter, tbs);
		for(int im = 0; im < timedSets.size(); im++) {
			TimeBasedSplit.TImgSet timedSet = timedSets.get(im);
			imgs.add(new ImageSet("series."+timedSet.imgSetNumber, timedSet.imgsSet, timedSet.imgSetNumber));
		}
	}
	
	/**
	 * Numbers consecutive sets from the given counter, using the counter before the increment for
	 * the name and after it for the number. For example, counter 2 with two maps gives "series.2"
	 * numbered 3 and "series.3" numbered 4.
	 */
	protected void createSimpleImageSets(List<ImageSet> imgs, List<Map<String, List<IInstance>>> imgsSets, int imageSetCounter) {
	    for(int im = 0; im < imgsSets.size(); im++) {
	    	imgs.add(new ImageSet("series."+(imageSetCounter++), imgsSets.get(im), imageSetCounter));
	    }
		
	}
	
	
	/**
	 * generate an image set container from the hanging protocol and the node data tree. the sorting and grouping as well as the split are done
	 * following the parameters.<br>
	 * @param hp is the hanging protocol
	 * @param nodes is a list of nodes such as patients, studies, series, series subsets or instances. each node is taken into account by the split.
	 */
	public ImageSetContainer splitSort(DicomObject hp, List<? extends IDicomNode> nodes) {
		// The counter runs across all selector items, so names keep increasing through the whole
		// container. Numbers are i+1+im, taken from the item index and the set's position within
		// the item, so item 1 with two groups gives numbers 2 and 3.
		int imageSetCounter = 0;
		ImageSetContainer imageSets = new ImageSetContainer();
		DicomElement iss = hp.get(Tag.ImageSetsSequence);
		for(int i = 0; i < iss.countItems(); i++) {
			DicomObject is = iss.getDicomObject(i);
		    Map<String, List<IInstance>> instances = new HashMap<String, List<IInstance>>();
		    List<IInstance> refs = new ArrayList<IInstance>();
		    // Every node is offered to the same maps. Patients descend through studies and studies
		    // through series. Any node that is not one of the four earlier types is cast to
		    // IInstance and filtered on its own.
		    for(int n = 0; n < nodes.size(); n++) {
		    	IDicomNode node = nodes.get(n);
		    	if(node instanceof IPatient) {
		    		append(is, instances, (IPatient)node, refs);
		    	}else if(node instanceof IStudy) {
		    		append(is, instances, (IStudy)node, refs);
		    	}else if(node instanceof ISeries) {
		    		append(is, instances, (ISeries)node, refs);
		    	}else if(node instanceof ISeriesSubset) {
		    		append(is, instances, (ISeriesSubset)node, refs);
		    	}else {
		    		append(is, instances, (IInstance)node, refs);
		    	}
		    }
		    List<Map.Entry<String, List<IInstance>>> sorted = sortGrouping(instances, is);
		    List<Map<String, List<IInstance>>> imgsSets = checkGrouping(sorted, refs);
		    // This path has no time-based split and no empty placeholder, so a selector item that
		    // selects nothing adds no set.
		    for(int im = 0; im < imgsSets.size(); im++) {
		    	imageSets.addImageSet(new ImageSet("series."+(imageSetCounter++), imgsSets.get(im), i+1+im));
		    }
		}
		imageSets.setHangingProtocol(hp);
		return imageSets;
	}

	/**
	 * Only walks the studies; filtering happens at the series, subset or instance level.
	 */
	protected void append(DicomObject selector, Map<String, List<IInstance>> instances, IPatient patient, List<IInstance> refs) {
		Iterator<IStudy> studyItr = patient.getStudies();
		while(studyItr.hasNext()) {
			append(selector, instances, studyItr.next(), refs);
		}
	}
	
	protected void append(DicomObject selector, Map<String, List<IInstance>> instances, IStudy study, List<IInstance> refs) {
		Iterator<ISeries> seriesItr = study.getSeries();
	    while(seriesItr.hasNext()) {
	    	append(selector, instances, seriesItr.next(), refs);
	    }
	}

	protected void append(DicomObject selector, Map<String, List<IInstance>> instances, ISeries series, List<IInstance> refs) {
	    // An empty series adds nothing, not even an empty entry under its UID.
	    if(series.size()==0) {
	    	return;
	    }
	    // The selector is read and the instances are iterated while holding the series object's
	    // monitor. This serializes the work with any other code that synchronizes on the same
	    // series.
	    synchronized (series) {
		    DicomElement isss = selector.get(Tag.ImageSetSelectorSequence);
		    // Without selector items, the whole series is taken unfiltered under its series
		    // instance UID.
		    if(isss==null || !isss.hasItems()) {
			    instances.put(series.getDicomObject().getString(Tag.SeriesInstanceUID), InstanceUtils.getInstances(series));
			    return;
		    }
		    // Recursion starts at selector item 0 with a null key, meaning that no grouping has
		    // been applied yet.
		    rekFilterGroup(isss, 0, null, instances, series.getDicomObject(), series.getInstances(), series.size(), refs);
		}
	}
	
	/**
	 * Works like the series variant, but without the empty check and without a lock, and the size
	 * is taken from the getInsts list.
	 */
	protected void append(DicomObject selector, Map<String, List<IInstance>> instances, ISeriesSubset subset, List<IInstance> refs) {
		DicomElement isss = selector.get(Tag.ImageSetSelectorSequence);
		if(isss==null || !isss.hasItems()) {
	    	instances.put(subset.getDicomObject().getString(Tag.SeriesInstanceUID), subset.getInsts());
	    	return;
	    }
	    rekFilterGroup(isss, 0, null, instances, subset.getDicomObject(), subset.getInstances(), subset.getInsts().size(), refs);
	}

	/**
	 * applies the selector items recursively: items with values filter the instances, items without values group them.
	 */
	private void rekFilterGroup(DicomElement isss, int i, String key, Map<String, List<IInstance>> instances, 
			DicomObject serDcm, Iterator<IInstance> serItr, int serSize, List<IInstance> refs) {
		
		DicomObject iss = isss.getDicomObject(i);
	    // Only the usage flag MATCH makes a missing attribute count as a match; any other flag, or
	    // none, makes it a mismatch.
	    boolean matchIfNull = "MATCH".equals(iss.getString(Tag.ImageSetSelectorUsageFlag));
	    int[] selAttr = null;
	    String[] vals = null;
	    String caVR = iss.getString(Tag.SelectorAttributeVR);
	    // For SQ selectors the attribute path goes into the sequence, and the values are the code
	    // values of the first item of the selector code sequence. Otherwise only the selector CS
	    // values are read, so a selector without CS values acts as a grouping item.
	    if("SQ".equals(caVR)) {
	    	selAttr = new int[] {iss.getInt(Tag.SelectorAttribute), Tag.CodeValue};
	    	DicomElement scSeq = iss.get(Tag.SelectorCodeSequenceValue);
	    	vals = scSeq.getDicomObject().getStrings(Tag.CodeValue);
	    }else {
	    	selAttr = new int[] {iss.getInt(Tag.SelectorAttribute)};
	    	vals = iss.getStrings(Tag.SelectorCSValue);
	    }
	    
	    // An item without values groups the instances instead of filtering them.
	    if(vals==null) {
		    // When more items follow, groups are first collected in a temporary map, and each
		    // group recurses with its own key, so later items filter or subgroup inside it. For
		    // example, grouping by one attribute and then another gives keys like "GRP.x.y".
		    if(i<isss.countItems()-1) {
		    	Map<String, List<IInstance>> subs = new HashMap<String, List<IInstance>>();
		    	group(key, subs, serItr, selAttr, matchIfNull, refs);
		    	Iterator<Map.Entry<String, List<IInstance>>> itrSub = subs.entrySet().iterator();
		    	while(itrSub.hasNext()) {
		    		Map.Entry<String, List<IInstance>> sub = itrSub.next();
		    		rekFilterGroup(isss, i+1, sub.getKey(), instances, serDcm, sub.getValue().iterator(), sub.getValue().size(), refs);
		    	}
		    	return;
		    }
		    // The last item groups straight into the result map.
		    group(key, instances, serItr, selAttr, matchIfNull, refs);
	    	return;
	    }
	    
	    // For instance-level attributes, every instance is compared on its own and only the
	    // matches go on.
	    if(isSeriesLevel.get(selAttr[0])==null) {
	    	List<IInstance> matches = InstanceUtils.getInstances(serItr, serSize);
	    	for(int m = 0; m < matches.size(); m++) {
	    		if(!compare(matchIfNull, matches.get(m).getDicomObject(), selAttr, vals, iss.getInt(Tag.SelectorValueNumber, 0))) {
	    			// Decrementing m after a removal rechecks the element that shifted into index
	    			// m.
	    			matches.remove(m);
	    			m--;
	    		}
	    	}
	    	// When no instance survives, nothing is added, not even an empty entry under the key.
	    	if(matches.isEmpty()) {
	    		return;
	    	}
		    if(i<isss.countItems()-1) {
		    	rekFilterGroup(isss, i+1, key, instances, serDcm, matches.iterator(), matches.size(), refs);
		    	return;
		    }
		    // A chain made only of filters has a null key, so its entry lands under the series UID
		    // and ends up in the combined set; after grouping, the key keeps its "GRP." prefix.
		    instances.put(key==null?serDcm.getString(Tag.SeriesInstanceUID):key, matches);
		    return;
	    }
	    
	    // A series-level attribute is tested once on the series object, and on a match the
	    // unconsumed iterator is passed on unchanged.
	    if(!compare(matchIfNull, serDcm, selAttr, vals, iss.getInt(Tag.SelectorValueNumber, 0))) {
			return;
		}
		if(i<isss.countItems()-1) {
			rekFilterGroup(isss, i+1, key, instances, serDcm, serItr, serSize, refs);
			return;
		}
		instances.put(key==null?serDcm.getString(Tag.SeriesInstanceUID):key, InstanceUtils.getInstances(serItr, serSize));
	}

	private boolean compare(boolean matchIfNull, DicomObject dcmObj, int[] selAttrs, String[] vals, int valNumber) {
	    // Every entry of selAttrs except the last is a sequence tag. The method descends into the
	    // first item of each present, non-empty sequence; a missing sequence leaves the current
	    // object in place, so the last tag is then looked up there.
	    int selAttr = selAttrs[selAttrs.length-1];    
		for(int i = 0; i < selAttrs.length-1; i++) {
		    DicomElement seq = dcmObj.get(selAttrs[i]);
		    if(seq!=null && !seq.isEmpty()) {
		    	dcmObj = seq.getDicomObject();
		    }
		}
		
	    int vm = dcmObj.vm(selAttr);
	    // A value multiplicity of zero or less means the attribute is absent or empty, and the
	    // result then depends only on matchIfNull.
	    if(vm <= 0) {
	    	if(matchIfNull) {
	    		return true;
	    	}
	    	return false;
	    }
	    
	    // A single-valued attribute matches when it equals any of the selector values.
	    if(vm==1) {
	    	boolean equal = false;
	    	String comp = dcmObj.getString(selAttr);
	    	for(int v = 0; v < vals.length && !equal; v++) {
	    		equal = vals[v].equals(comp);
	    	}
	    	return equal;
	    }
	    
	    String[] comps = dcmObj.getStrings(selAttr);
	    // With value number 0, the selector values are read as consecutive blocks the size of the
	    // attribute's value count, and the attribute matches when some block equals all of its
	    // values in order. For attribute values {A,B} and selector values {C,D,A,B}, the block at
	    // 0 fails and the block at 2 matches; three selector values against two attribute values
	    // give false.
	    if(valNumber==0) {
	    	if((vals.length  % comps.length)!=0) {
	    		return false;
	    	}
	    	boolean equal = false;
	    	for(int v = 0, i = comps.length; v < vals.length && !equal; v+=i) {
	    		equal = equal(vals, comps, v);
	    	}
	    	return equal;
	    }
	    
	    // Otherwise the value number is a 1-based index, so 3 picks comps[2]. An index beyond the
	    // value count fails, and the attribute matches when any selector value equals that one
	    // value.
	    valNumber--;
	    if(valNumber>=comps.length) {
	    	return false;
	    }
	    for(int i = 0; i < vals.length; i++) {
	    	if(vals[i].equals(comps[valNumber])) {
	    		return true;
	    	}
	    }
	    return false;
	}
	
	/**
	 * Checks refs from offset off against every entry of vals in order. compare passes the
	 * selector values as refs and the attribute values as vals, and its multiple-of-length check
	 * keeps off plus vals.length in range.
	 */
	private boolean equal(String[] refs, String[] vals, int off) {
		for(int i = 0; i < vals.length; i++) {
			if(!refs[i+off].equals(vals[i])) {
				return false;
			}
		}
		return true;
	}
	
	protected void append(DicomObject selector, Map<String, List<IInstance>> instances, IInstance instance, List<IInstance> refs) {
		// A single instance is filtered by all selector items at once and then filed under its own
		// series UID, with the list created on the first instance of a series. No "GRP." keys
		// arise here, so these entries end up in the combined set.
		if(!filterInstance(selector, instance.getDicomObject())) {
			return;
		}
		String serUid = instance.getDicomObject().getString(Tag.SeriesInstanceUID);
		List<IInstance> insts = instances.get(serUid);
		if(insts==null) {
			instances.put(serUid, insts = new ArrayList<IInstance>());
		}
		insts.add(instance);
	}

    private boolean filterInstance(DicomObject selector, DicomObject instance) {
    	DicomElement isss = selector.get(Tag.ImageSetSelectorSequence);
	    // Without a selector sequence every instance passes. Otherwise the items combine as a
	    // conjunction, and the first failing item ends the check.
	    if(isss==null) {
	    	return true;
	    }
	    for(int i = 0; i < isss.countItems(); i++) {
	    	DicomObject iss = isss.getDicomObject(i);
	    	boolean matchIfNull = "MATCH".equals(iss.getString(Tag.ImageSetSelectorUsageFlag));
	        int[] selAttr = null;
	        String[] vals = null;
	        String caVR = iss.getString(Tag.SelectorAttributeVR);
	        if("SQ".equals(caVR)) {
	        	selAttr = new int[] {iss.getInt(Tag.SelectorAttribute), Tag.CodeValue};
	        	DicomElement scSeq = iss.get(Tag.SelectorCodeSequenceValue);
	        	vals = scSeq.getDicomObject().getStrings(Tag.CodeValue);
	        }else {
	        	selAttr = new int[] {iss.getInt(Tag.SelectorAttribute)};
	        	vals = iss.getStrings(Tag.SelectorCSValue);
	        }
	        
	        // Unlike rekFilterGroup, there is no series-level case here: every item is compared
	        // against the instance object, and the value number defaults to 0 when absent.
	        int valNumber = iss.getInt(Tag.SelectorValueNumber, 0);
        	if(!compare(matchIfNull, instance, selAttr, vals, valNumber)) {
        		return false;
        	}
	    }
		return true;
	}

	protected void group(String key, Map<String, List<IInstance>> instances, Iterator<IInstance> series, int[] selAttr, boolean matchIfNull, List<IInstance> refs) {
	    Map<String, List<IInstance>> groups = new HashMap<String, List<IInstance>>();
		Iterator<IInstance> instItr = series;
		while(instItr.hasNext()) {
			IInstance inst = instItr.next();
			// Instances with a reference check are not grouped; they are kept in refs for
			// checkGrouping and applyRefs.
			if(inst.getReferenceCheck()!=null) {
				refs.add(inst);
				continue;
			}
			String comp = inst.getDicomObject().getString(selAttr);
			// Under the MATCH flag a missing value is grouped under the literal key "null";
			// without it the instance is dropped.
			if(comp==null && matchIfNull) {
				comp = "null";
			}
			if(comp==null) {
				continue;
			}
			List<IInstance> insts = groups.get(comp);
			if(insts==null) {
				groups.put(comp, insts = new ArrayList<IInstance>());
			}
			insts.add(inst);
		}
		Iterator<Map.Entry<String, List<IInstance>>> grpItr = groups.entrySet().iterator();
		while(grpItr.hasNext()) {
			Map.Entry<String, List<IInstance>> entry = grpItr.next();
			// A top-level group is keyed "GRP." plus its value, and a nested group appends its
			// value to the parent key, so every group key keeps the "GRP." prefix.
			instances.put(key==null?"GRP."+entry.getKey():key+"."+entry.getKey(), entry.getValue());
		}
	}
	
	protected List<Map<String, List<IInstance>>> checkGrouping(List<Map.Entry<String, List<IInstance>>> splitted, List<IInstance> refs) {
	    List<Map<String, List<IInstance>>> grouped = new ArrayList<Map<String, List<IInstance>>>();
		Iterator<Map.Entry<String, List<IInstance>>> grpItr = splitted.iterator();
		while(grpItr.hasNext()) {
			Map.Entry<String, List<IInstance>> entry = grpItr.next();
			// Each "GRP." entry is removed from the input list and becomes its own map, and so its
			// own image set, with the matching refs added to it.
			if(entry.getKey().startsWith("GRP.")) {
				grpItr.remove();
				Map<String, List<IInstance>> grp = new HashMap<String, List<IInstance>>();
			 	grp.put(entry.getKey(), entry.getValue());
			 	grouped.add(grp);
			 	applyRefs(grp, refs);
			}
		}
		
		// The remaining series-keyed entries are merged into one map, appended after all groups in
		// sorted order. The early return means leftover refs are not added here.
		if(!splitted.isEmpty()) {
		 	Map<String, List<IInstance>> combined = new HashMap<String, List<IInstance>>();
		 	for(int i = 0; i < splitted.size(); i++) {
		 		combined.put(splitted.get(i).getKey(), splitted.get(i).getValue());
		 	}
		 	grouped.add(combined);
		 	return grouped;
		}

		// This is reached only when there were no ungrouped entries. All refs then form one
		// further map, keyed by the first ref's series UID even when the refs come from several
		// series; two groups plus refs therefore give three maps.
		if(!refs.isEmpty()) {
			Map<String, List<IInstance>> refsGrp = new HashMap<String, List<IInstance>>();
			refsGrp.put(refs.get(0).getDicomObject().getString(Tag.SeriesInstanceUID), refs);
			grouped.add(refsGrp);
		}
		return grouped;
	}
	
	protected void applyRefs(Map<String, List<IInstance>> grp, List<IInstance> refs) {
		if(refs.isEmpty()) {
			return;
		}
		
		List<IInstance> toAdds = new ArrayList<IInstance>(refs.size());
		// Each ref is tested against every list currently in grp. Coming from checkGrouping, grp
		// holds a single list, so each ref is added at most once per group, and the same ref can
		// still join several groups.
		Iterator<List<IInstance>> itr =  grp.values().iterator();
		while(itr.hasNext()) {
			List<IInstance> insts = itr.next();
			for(int i = 0; i < refs.size(); i++) {
				IInstance ref = refs.get(i);
				if(ref.getReferenceCheck().isReferencingSeries(insts)) {
					toAdds.add(ref);
				}
			}
		}
		
		// Additions are collected first and applied after the scan, so the map is not changed
		// while its values are being iterated and the new lists are not tested. Each ref is filed
		// under its own series UID, so a group can end up with several entries.
		for(int i = 0; i < toAdds.size(); i++) {
			IInstance toAdd = toAdds.get(i);
			String serUid = toAdd.getDicomObject().getString(Tag.SeriesInstanceUID);
			List<IInstance> added = grp.get(serUid);
			if(added==null) {
				grp.put(serUid, added = new ArrayList<IInstance>());
			}
			added.add(toAdd);
		}
	}

	protected List<Map.Entry<String, List<IInstance>>> sortGrouping(Map<String, List<IInstance>> imgSets, DicomObject selector) {
		// The immutable empty list is fine for checkGrouping, which has nothing to iterate and so
		// never calls remove on it.
		if(imgSets.isEmpty()) {
			return Collections.emptyList();
		}
		if(imgSets.size()==1) {
			List<Map.Entry<String, List<IInstance>>> single = new ArrayList<Map.Entry<String, List<IInstance>>>(1);
			single.add(imgSets.entrySet().iterator().next());
			return single;
		}
		// Each entry is wrapped with the selector and ordered by ImageSetInsComp's natural
		// ordering. Collections.sort is stable, so wrappers that compare equal keep their hash map
		// iteration order.
		List<ImageSetInsComp> sorting = new ArrayList<ImageSetInsComp>();
		Iterator<Map.Entry<String, List<IInstance>>> grpItr = imgSets.entrySet().iterator();
		while(grpItr.hasNext()) {
			sorting.add(new ImageSetInsComp(grpItr.next(), selector));
		}
		Collections.sort(sorting);
		List<Map.Entry<String, List<IInstance>>> sorted = new ArrayList<Map.Entry<String, List<IInstance>>>();
		for(int i = 0; i < sorting.size(); i++) {
			// The original Entry objects are returned, so their values are the same lists that the
			// map holds.
			sorted.add(sorting.get(i).getImageSet());
		}
		return sorted;
	}
}
