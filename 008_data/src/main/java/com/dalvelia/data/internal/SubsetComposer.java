/*
 * Turns selection requests into lists of study, series, instance or frame nodes taken from an
 * IRoot. Instances are looked up by "uid#frame" keys, where "#0" is a whole single-frame instance
 * and "#1" onwards are frames. One compose overload parses command strings and picks the deepest
 * level each one names. The other reads a presentation object: it gathers instances per series
 * into a map shared by a direct reference pass and a pass over private nested states, then unwraps
 * subsets that hold a single instance.
 */
package com.dalvelia.data.internal;

import com.dalvelia.dicom.IDicomNode;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.ISeriesSubset;
import com.dalvelia.dicom.IStudy;
import com.dalvelia.dicom.SeriesSubset;
import com.dalvelia.utils.servlets.ServletUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;

public class SubsetComposer {

	/**
	 * Entries that name no study are ignored, unless the list has exactly one entry, in which case
	 * every study is returned.
	 */
	public static List<IDicomNode> compose(IRoot root, List<String> subset) {
		List<IDicomNode> result = new ArrayList<IDicomNode>();
		for (int i = 0; i < subset.size(); i++) {
			String sub = subset.get(i);
			Map<String, String> cmds = ServletUtils.parseCommands(sub);
			String styUid = cmds.get("sty");
			if (styUid != null) {
				IStudy sty = root.getStudy(styUid);
				if (sty == null) {
					System.out.println("Warn! sty not found: " + styUid);
					continue;
				}

				String serUid = cmds.get("ser");
				if (serUid != null) {
					ISeries ser = sty.getSeries(serUid);
					if (ser == null) {
						System.out.println("Warn! ser not found.");
						continue;
					}
					
					String insUid = cmds.get("ins");
					if (insUid != null) {
						String fraIdx = cmds.get("fra");
						if (fraIdx != null) {
							IInstance fra = ser.getInstance(insUid + "#"
									+ fraIdx);
							if (fra == null) {
								// A non-numeric frame value throws here. Frame 1 may be stored as
								// "#0" and is then accepted only when that object's integer at tag
								// 2621448 equals 1.
								int fIdx = Integer.parseInt(fraIdx);
								if (fIdx == 1) {
									fra = ser.getInstance(insUid + "#0");
									// interpret single frame instance as first
									// frame of a multi-frame instance.
									if (fra != null)
										if (fra.getDicomObject().getInt(
												2621448) != 1)
											fra = null;
								}
								if (fra == null) {
									System.out.println("Warn! fra not found.");
									continue;
								}
							}
							result.add(fra);
						} else {
							// Without a frame, "#0" is tried first. Otherwise frames "#1", "#2"
							// and so on are collected until one is missing, so stored frames 1, 2
							// and 4 yield only 1 and 2. If none exist, nothing is added and no
							// warning is printed.
							IInstance ins = ser.getInstance(insUid + "#0");
							if (ins == null) {
								// multi-frame: collect frames until one is missing
								int fIdx = 1;
								IInstance fra = ser.getInstance(insUid + "#"
										+ fIdx);
								while (fra != null) {
									result.add(fra);
									fIdx++;
									fra = ser.getInstance(insUid + "#" + fIdx);
								}
							} else {
								// single frame, or the first frame of multi
								// frame
								result.add(ins);
							}
						}
					} else {
						result.add(ser);
					}
				} else {
					result.add(sty);
				}
			} else if (subset.size() == 1){
				// special case, return root
				Iterator<IStudy> itr = root.getStudies();
				while (itr.hasNext()) {
					result.add(itr.next());
				}
			}
		}
		return result;
	}

	/**
	 * A missing study gives an empty list. Output order follows HashMap iteration over series
	 * UIDs, not reference order.
	 */
	public static List<IDicomNode> compose(IRoot root, DicomObject pres) {
		List<IDicomNode> resolved = new ArrayList<IDicomNode>();

		// find study

		String styUid = pres.getString(2097165);
		IStudy exstSty = root.getStudy(styUid);
		if (exstSty == null) {
			// study not found
			return resolved;
		}
		Map<String, ISeriesSubset> subsets = new HashMap<String, ISeriesSubset>();
		// The same map is passed to both passes, so instances of one series from either source
		// merge into a single subset.
		composeInstancesFromRefInstSeq(exstSty, pres, subsets);
		composeInstancesFromStructuredDisplay(exstSty, pres, subsets);
		Iterator<ISeriesSubset> itr = subsets.values().iterator();
		while (itr.hasNext()) {
			ISeriesSubset subset = itr.next();
			// Subsets can end up empty because they are created before any instance is matched.
			if (subset.getInsts().isEmpty()) {
				continue;
			} else if (subset.getInsts().size() == 1) {
				// compose single instance
				resolved.add(subset.getInsts().get(0));
			} else {
				// create subset
				resolved.add(subset);
			}
		}
		
		return resolved;
	}

	protected static void composeInstancesFromRefInstSeq(IStudy exstSty,
			DicomObject pres, Map<String, ISeriesSubset> subsets) {
		// get referenced series sequence
		DicomElement refSerSeq = pres
				.get(528661);
		// An absent sequence adds nothing, but a series item without the referenced instance
		// sequence would throw at the count below.
		if (refSerSeq == null)
			return;
		for (int sr = 0; sr < refSerSeq.countItems(); sr++) {
			DicomObject refSer = refSerSeq.getDicomObject(sr);
			String serUid = refSer.getString(2097166);
			ISeries exstSer = exstSty.getSeries(serUid);
			if (exstSer == null) {
				// not found
				continue;
			}
			// lookup subset for the series
			ISeriesSubset seriesSubset = subsets.get(serUid);
			if (seriesSubset == null) {
				// never created before, create one
				seriesSubset = new SeriesSubset();
				subsets.put(serUid, seriesSubset);
			}
			// get referenced instance sequence
			DicomElement refInstSeq = refSer
					.get(528714);
			int count = refInstSeq.countItems();
			for (int in = 0; in < count; in++) {
				DicomObject obj = refInstSeq.getDicomObject(in);
				String insUid = obj.getString(528725);
				int[] fras = obj.getInts(528736);
				// Treating a missing frame list as {0} makes the lookup use the "#0" single-frame
				// key.
				if (fras == null)
					// single frame
					fras = new int[1];
				// compose instances, including single-frame/multi-frame
				for (int f = 0; f < fras.length; f++) {
					int fra = fras[f];
					IInstance exstIns = exstSer.getInstance(insUid + "#" + fra);
					// References to unknown instances are dropped silently.
					if (exstIns != null)
						seriesSubset.add(exstIns);
				}
			}
		}
	}

	protected static void composeInstancesFromStructuredDisplay(
			IStudy exstSty, DicomObject pres, Map<String, ISeriesSubset> subsets) {
		DicomElement strInsSeq = pres
				.get(7472162);
		if (strInsSeq == null)
			return;
		for (int sr = 0; sr < strInsSeq.countItems(); sr++) {
			DicomObject strSer = strInsSeq.getDicomObject(sr);
			DicomElement presSeq = strSer
					.get(561719);
			if (presSeq == null)
				continue;

			for (int rp = 0; rp < presSeq.countItems(); rp++) {
				DicomObject refPre = presSeq.getDicomObject(rp);
				// The private tag is resolved against each referenced item itself, not against a
				// parent.
				DicomElement privSeq = refPre.get(refPre.resolveTag(
						9633921, "DALVELIA", false));
				if (privSeq == null)
					continue;
				for (int ps = 0; ps < privSeq.countItems(); ps++) {
					DicomObject privState = privSeq.getDicomObject(ps);
					// Each private item is read as a presentation-like object, so its own
					// referenced series are merged into the same map.
					composeInstancesFromRefInstSeq(exstSty, privState, subsets);
				}
			}
		}

	}

}
