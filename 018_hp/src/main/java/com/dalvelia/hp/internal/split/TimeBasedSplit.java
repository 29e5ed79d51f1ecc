package com.dalvelia.hp.internal.split;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.util.DcmValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class TimeBasedSplit {

	/** 
	 * Studys with Study Time attribute to sort the time based studys.
	 *
	 */
	protected static class TStudy implements Comparable<TStudy> {
		public long styTime;
		public String styUid;
		public TStudy(DicomObject dcm) {
			styTime = DcmValue.getStudyTime(dcm);
			styUid = dcm.getString(Tag.StudyInstanceUID);
		}
		@Override
		public int compareTo(TStudy o) {
			// Sorts later studies first; the difference is taken in seconds, so two studies less
			// than a second apart compare as equal. A gap of more than about 68 years overflows
			// the int and flips the order.
			return (int)((o.styTime - styTime) / 1000L);
		}
		
		@Override
		public String toString() {
			return new Date(styTime).toString();
		}
	}

	/** 
	 * This is Image Set, when time based splits a multiple series 
	 * with its storing objects the funktion will return 
	 * this object (type) after sorting.
	 *
	 */
	public static class TImgSet {
		public Map<String, List<IInstance>> imgsSet = new HashMap<String, List<IInstance>>();
		public int imgSetNumber;
		public TImgSet(int imgSetNumber) {
			this.imgSetNumber = imgSetNumber;
		}
		
		@Override
		public String toString() {
			StringBuilder buf = new StringBuilder();
			buf.append("ImgSetNr: " + imgSetNumber + "\n");
			Iterator<Map.Entry<String, List<IInstance>>> i = imgsSet.entrySet().iterator();
			while(i.hasNext()) {
				Map.Entry<String, List<IInstance>> e = i.next();
				buf.append("  " + e.getKey() + " -> " + e.getValue().size() + "\n");
			}
			return buf.toString();
		}
	}

	/**
	 * This is takes an Array List of Image Set,
	 * includs: <key>Series Instance UID</key><value>IInstances</value>.
	 * The studies are sorted by their study time and the series are
	 * laid out in slots per study.<br />
	 * Note: by the same series uid would be the same study also so.
	 * 
	 * @param imgsSets The Array list
	 * @param imageSetCounter the number of image sets before these; numbering starts after it
	 * @param tbs the time based image set items
	 * @return List with Time Based image Sets
	 */
	public List<TImgSet> split(List<Map<String, List<IInstance>>> imgsSets, int imageSetCounter, DicomElement tbs) {
		List<TStudy> sortedStys = collectSortedStudys(imgsSets);
		List<Set<String>> slots = createSlots(tbs, sortedStys);
		List<TImgSet> splitted = assign(imgsSets, slots);
		for (int i = 0; i < splitted.size(); ++i) {
			splitted.get(i).imgSetNumber = imageSetCounter + i + 1;
		}
		return splitted;
	}

	/**
	 * Iterate through all series to sort the Studys.
	 * Only need are the study uid's, and it time.
	 */
	protected List<TStudy> collectSortedStudys(List<Map<String, List<IInstance>>> imgsSets) {
		Map<String, TStudy> allStys = new HashMap<String, TStudy>();
		for (int i = 0; i < imgsSets.size(); ++i) {
			Map<String, List<IInstance>> imgsSet = imgsSets.get(i);
			Iterator<Map.Entry<String, List<IInstance>>> itr = imgsSet.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<String, List<IInstance>> serEl = itr.next();
				List<IInstance> serImg = serEl.getValue();
				// Each series is taken to lie within one study, so its first instance gives the
				// study UID and time; an empty instance list throws here.
				DicomObject serDcm = serImg.get(0).getDicomObject();
				String styUid = serDcm.getString(Tag.StudyInstanceUID);
				TStudy tSty = allStys.get(styUid);
				if (tSty == null) {
					allStys.put(styUid, tSty = new TStudy(serDcm));
				}
			}
		}
		
		List<TStudy> sortedStys = new ArrayList<TStudy>(allStys.size());
		sortedStys.addAll(allStys.values());
		// Latest study first, per TStudy.compareTo.
		Collections.sort(sortedStys);
		return sortedStys;
	}

	/**
	 * The Time Based Split attribute contains the information about studies.
	 * At that point the slots will added to the list.
	 */
	protected List<Set<String>> createSlots(DicomElement tbs, List<TStudy> sortedStys) {
		List<Set<String>> slots = new ArrayList<Set<String>>(sortedStys.size());
		int tbsIdx = 0, styPos = 0;
		while (styPos < sortedStys.size()) {
			// When there are more studies than Time Based Split items, the last item is reused for
			// all remaining studies. An item sequence with no items gives index -1 here.
			int t = Math.min(tbsIdx, tbs.countItems() - 1);
			DicomObject tb = tbs.getDicomObject(t);
			String category = tb.getString(7471156);
			if ("RELATIVE_TIME".equals(category)) {
				// Both handlers currently put exactly one study into each slot and advance by one,
				// so the loop ends after one slot per study.
				styPos = handleRelativeTime(slots, sortedStys, tb, styPos);
			} else {
				// abstract prior -> default
				styPos = handleAbstractPrior(slots, sortedStys, tb, styPos);
			}
			++tbsIdx;
		}
		return slots;
	}

	protected int handleRelativeTime(List<Set<String>> slots, List<TStudy> sortedStys, DicomObject tb, int styPos) {
		Set<String> slot = new HashSet<String>();
		slot.add(sortedStys.get(styPos).styUid);
		slots.add(slot);
		++styPos;
		return styPos;
	}

	protected int handleAbstractPrior(List<Set<String>> slots, List<TStudy> sortedStys, DicomObject tb, int styPos) {
		Set<String> slot = new HashSet<String>();
		slot.add(sortedStys.get(styPos).styUid);
		slots.add(slot);
		++styPos;
		return styPos;
	}

	/**
	 * Based on A Slot definition assigns the series to remove or use the slot.
	 */
	protected List<TImgSet> assign(List<Map<String, List<IInstance>>> imgsSets, List<Set<String>> slots) {
		int cols = imgsSets.size();
		int rows = slots.size();
		List<TImgSet> splitted = new ArrayList<TImgSet>(rows * cols);
		for (int i = 0; i < rows * cols; ++i) {
			splitted.add(new TImgSet(i + 1));
		}
		for (int r = 0; r < rows; ++r) {
			for (int c = 0; c < cols; ++c) {
				TImgSet ti = splitted.get(c + r * cols);
				Map<String, List<IInstance>> imgsSet = imgsSets.get(c);
				Set<String> slot = slots.get(r);
				Iterator<Map.Entry<String, List<IInstance>>> itr = imgsSet.entrySet().iterator();
				while (itr.hasNext()) {
					Map.Entry<String, List<IInstance>> serEl = itr.next();
					List<IInstance> insts = serEl.getValue();
					// the study uid must within the slot.
					String styUid = insts.get(0).getDicomObject().getString(Tag.StudyInstanceUID);
					// Series whose study is not in this slot are left out, so a cell may stay
					// empty and is still returned.
					if (slot.contains(styUid)) {
						ti.imgsSet.put(serEl.getKey(), serEl.getValue());
					}
				}
			}
		}
		return splitted;
	}
}
