/*
 * Sorts DICOM input into one image set per plain series, attaches the instances that reference
 * other series, and returns the result with the hanging protocol. Both splitSort entry points walk
 * their input down to series level and fill two lists: plain series, whose first instance has no
 * reference check, and referencing instances. mergeReferencing turns those lists into ImageSet
 * objects. When there are two or more, it sorts them, renumbers them from 1 and adds them to the
 * container.
 */
package com.dalvelia.hp.internal.split;

import com.dalvelia.dicom.IDicomNode;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.ISeriesSubset;
import com.dalvelia.dicom.IStudy;
import com.dalvelia.dicom.ImageSet;
import com.dalvelia.dicom.ImageSetContainer;
import com.dalvelia.dicom.InstanceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class SplitInSeries implements ISplitOperation {

	/**
	 * Pairs a series UID with the instances it covers; one entry per plain series, series subset
	 * or lone instance.
	 */
	private static class Ser {
		public String serUid;
		public List<IInstance> instances;
		public Ser(String serUid, List<IInstance> instances) {
			this.serUid = serUid;
			this.instances = instances;
		}
	}

	@Override
	public ImageSetContainer splitSort(DicomObject hp, IRoot root) {
		ImageSetContainer imageSets = new ImageSetContainer();
		// A null root yields an empty container that still carries the hanging protocol.
		if (root != null) {
			List<Ser> sers = new ArrayList<Ser>();
			List<IInstance> refs = new ArrayList<IInstance>();
			Iterator<IStudy> styItr = root.getStudies();
			while (styItr.hasNext()) {
				IStudy sty = styItr.next();
				Iterator<ISeries> serItr = sty.getSeries();
				while (serItr.hasNext()) {
					ISeries ser = serItr.next();
					List<IInstance> instances = InstanceUtils.getInstances(ser);
					if (!instances.isEmpty()) {
						// Only the first instance decides: if it has a reference check, every
						// instance of the series goes to the referencing list, otherwise the whole
						// series is kept as a plain series.
						if (instances.get(0).getReferenceCheck() == null) {
							sers.add(new Ser(ser.getDicomObject().getString(Tag.SeriesInstanceUID), instances));
						} else {
							refs.addAll(instances);
						}
					}
				}
			}
			mergeReferencing(imageSets, sers, refs);
		}
		imageSets.setHangingProtocol(hp);
		return imageSets;
	}

	@Override
	public ImageSetContainer splitSort(DicomObject hp, List<? extends IDicomNode> nodes) {
		ImageSetContainer imageSets = new ImageSetContainer();
		if (nodes != null) {
			// Loose instances are regrouped into one virtual series per Series Instance UID, so
			// several instances of one series form a single image set instead of one each.
			nodes = VirtualSeries.group(nodes);
			List<Ser> sers = new ArrayList<Ser>();
			List<IInstance> refs = new ArrayList<IInstance>();
			for (int i = 0; i < nodes.size(); ++i) {
				handleNode(nodes.get(i), sers, refs);
			}
			mergeReferencing(imageSets, sers, refs);
		}
		imageSets.setHangingProtocol(hp);
		return imageSets;
	}

	protected void handleNode(IDicomNode node, List<Ser> sers, List<IInstance> refs) {
		// The first matching type wins, so a node implementing more than one of these interfaces
		// takes the earliest branch; nodes of none of these types are ignored.
		if (node instanceof IStudy) {
			handleStudy((IStudy)node, sers, refs);
		} else if (node instanceof ISeries) {
			handleSeries((ISeries)node, sers, refs);
		} else if (node instanceof ISeriesSubset) {
			handleSeriesSubset((ISeriesSubset)node, sers, refs);
		} else if (node instanceof IInstance) {
			handleInstance((IInstance)node, sers, refs);
		}
	}

	protected void handleStudy(IStudy sty, List<Ser> sers, List<IInstance> refs) {
		Iterator<ISeries> serItr = sty.getSeries();
		while (serItr.hasNext()) {
			ISeries ser = serItr.next();
			handleSeries(ser, sers, refs);
		}
	}

	protected void handleSeries(ISeries ser, List<Ser> sers, List<IInstance> refs) {
		List<IInstance> instances = InstanceUtils.getInstances(ser);
		if (!instances.isEmpty()) {
			if (instances.get(0).getReferenceCheck() == null) {
				sers.add(new Ser(ser.getDicomObject().getString(Tag.SeriesInstanceUID), instances));
			} else {
				refs.addAll(instances);
			}
		}
	}

	protected void handleSeriesSubset(ISeriesSubset sub, List<Ser> sers, List<IInstance> refs) {
		List<IInstance> instances = sub.getInsts();
		if (!instances.isEmpty()) {
			if (instances.get(0).getReferenceCheck() == null) {
				sers.add(new Ser(sub.getDicomObject().getString(Tag.SeriesInstanceUID), instances));
			} else {
				refs.addAll(instances);
			}
		}
	}

	protected void handleInstance(IInstance inst, List<Ser> sers, List<IInstance> refs) {
		// A lone instance becomes either its own one-element series entry or a single reference.
		List<IInstance> instances = Collections.singletonList(inst);
		if (inst.getReferenceCheck() == null) {
			sers.add(new Ser(inst.getDicomObject().getString(Tag.SeriesInstanceUID), instances));
		} else {
			refs.addAll(instances);
		}
	}

	/**
	 * Builds one image set per series, adding the referencing instances that
	 * point to it. Without any plain series all referencing instances form a
	 * single image set.
	 * 
	 * @param imageSets the container the image sets are added to
	 * @param sers series
	 * @param refs referencing instances
	 */
	private void mergeReferencing(ImageSetContainer imageSets, List<Ser> sers, List<IInstance> refs) {
		// Capacity is only a size hint; the branches below build one set per plain series, or one
		// set in total when only references exist.
		List<ImageSet> sets = new ArrayList<ImageSet>(sers.size() + refs.size());
		if (refs.isEmpty()) {
			for (int i = 0; i < sers.size(); ++i) {
				Ser ser = sers.get(i);
				ImageSet imgSet = new ImageSet("series." + i, Collections.singletonMap(ser.serUid, ser.instances), (i + 1));
				sets.add(imgSet);
			}
		} else if (sers.isEmpty()) {
			// With references only, they are grouped by their own series UID into one map, giving
			// a single image set numbered 1.
			Map<String, List<IInstance>> bundle = new HashMap<String, List<IInstance>>();
			for (int r = 0; r < refs.size(); ++r) {
				IInstance ref = refs.get(r);
				String refSerUid = ref.getDicomObject().getString(Tag.SeriesInstanceUID);
				List<IInstance> refInsts = bundle.get(refSerUid);
				if (refInsts == null) {
					bundle.put(refSerUid, refInsts = new ArrayList<IInstance>());
				}
				refInsts.add(ref);
			}
			ImageSet imgSet = new ImageSet("series." + 0, bundle, 0 + 1);
			sets.add(imgSet);
		} else {
			for (int i = 0; i < sers.size(); ++i) {
				Ser ser = sers.get(i);
				Map<String, List<IInstance>> bundle = new HashMap<String, List<IInstance>>();
				bundle.put(ser.serUid, ser.instances);
				for (int r = 0; r < refs.size(); ++r) {
					IInstance ref = refs.get(r);
					// Each reference is tested against every plain series and added to each set
					// whose series it references; one that matches none ends up in no set.
					// Example: plain series A and B, plus references r1 (to A) and r2 (to A and
					// B), both in series R, give series.0 = {A, R:[r1, r2]} and series.1 = {B,
					// R:[r2]}.
					if (ref.getReferenceCheck().isReferencingSeries(ser.instances)) {
						String refSerUid = ref.getDicomObject().getString(Tag.SeriesInstanceUID);
						List<IInstance> refInsts = bundle.get(refSerUid);
						if (refInsts == null) {
							bundle.put(refSerUid, refInsts = new ArrayList<IInstance>());
						}
						refInsts.add(ref);
					}
				}
				ImageSet imgSet = new ImageSet("series." + i, bundle, (i + 1));
				sets.add(imgSet);
			}
		}

		// With two or more sets they are ordered by ImageSetObjComp and renumbered 1..n in that
		// order. The number given at construction is overwritten, while the series.i label keeps
		// the build position.
		if (sets.size() >= 2) {
			List<ImageSetObjComp> sorts = new ArrayList<ImageSetObjComp>();
			for (int i = 0; i < sets.size(); ++i) {
				sorts.add(new ImageSetObjComp(sets.get(i)));
			}
			Collections.sort(sorts);
			for (int i = 0; i < sorts.size(); ++i) {
				sorts.get(i).getImageSet().setImgSetNr(i + 1);
			}
			for (int i = 0; i < sorts.size(); ++i) {
				imageSets.addImageSet(sorts.get(i).getImageSet());
			}
		} else if (!sets.isEmpty()) {
			imageSets.addImageSet(sets.get(0));
		}
	}

}
