/*
 * An instance whose references are read from its own DICOM data: the Referenced Series Sequence of
 * its study, and that of each item in Studies Containing Other Referenced Instances Sequence.
 * Parsing runs once, on first demand, and fills three things together. These are a map from series
 * UID to a RefSer holding the study UID and a reference count, a set of instance keys, and one
 * list of minimal DICOM objects per referenced series item. The map and set then feed the
 * ReferenceSeriesInstance check that the inherited lookups in RefInstance use.
 */
package com.dalvelia.dicom.internal;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IKosInstance;
import com.dalvelia.dicom.IReferenceCheck;
import com.dalvelia.dicom.reference.ReferenceCheck.RefSer;
import com.dalvelia.dicom.reference.ReferenceSeriesInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;

public class RegInstance extends RefInstance implements IKosInstance {
	
	protected Map<String, RefSer> refSerUids;
	
	public RegInstance(DicomObject reference) {
		super(reference, null);
	}
	
	/**
	 * Builds into local collections and assigns the fields only after parsing. refs is assigned
	 * last, so a non-null refs means refSerUids and check are already set.
	 */
	@Override
	public Iterable<Collection<DicomObject>> getReferences() {
		if (refs != null) {
			return refs;
		}
		ArrayList<Collection<DicomObject>> stys = new ArrayList<Collection<DicomObject>>();
		Map<String, RefSer> refSerUids = new HashMap<String, RefSer>();
		Set<String> refInsKeys = new HashSet<String>();
		String styUid = reference.getString(Tag.StudyInstanceUID);
		DicomElement refSerSeq = reference.get(Tag.ReferencedSeriesSequence);
		if (refSerSeq != null) {
			addSeriesInstances(refSerUids, refInsKeys, stys, styUid, refSerSeq);
		}
		DicomElement refStySeq = reference.get(Tag.StudiesContainingOtherReferencedInstancesSequence);
		if (refStySeq != null) {
			for (int s = 0; s < refStySeq.countItems(); s++) {
				DicomObject refStyObj = refStySeq.getDicomObject(s);
				styUid = refStyObj.getString(Tag.StudyInstanceUID);
				refSerSeq = refStyObj.get(Tag.ReferencedSeriesSequence);
				if (refSerSeq != null) {
					addSeriesInstances(refSerUids, refInsKeys, stys, styUid, refSerSeq);
				}
			}
		}
		this.refSerUids = refSerUids;
		check = new ReferenceSeriesInstance(refSerUids, refInsKeys);
		refs = stys;
		return refs;
	}
	
	/**
	 * Series items are read both directly from the given sequence and from a Referenced Series
	 * Sequence nested in each of its items, so either layout is accepted.
	 */
	protected void addSeriesInstances(Map<String, RefSer> refSerUids,
			Set<String> refInsKeys, ArrayList<Collection<DicomObject>> stys,
			String styUid, DicomElement seq) {
		if (seq == null) {
			return;
		}
		addSeriesInstancesFromSeriesSequence(refSerUids, refInsKeys, stys, styUid, seq);
		for (int i = 0; i < seq.countItems(); i++) {
			DicomObject seqdo = seq.getDicomObject(i);
			addSeriesInstancesFromSeriesSequence(refSerUids, refInsKeys, stys, styUid, seqdo.get(Tag.ReferencedSeriesSequence));
		}
	}
	
	/**
	 * Each series item gets its own RefSer and instance list. If a series UID repeats, the later
	 * RefSer replaces the earlier one in the map, while both instance lists stay in stys.
	 */
	protected void addSeriesInstancesFromSeriesSequence(Map<String, RefSer> refSerUids,
			Set<String> refInsKeys, ArrayList<Collection<DicomObject>> stys,
			String styUid, DicomElement refSerSeq) {
		if (refSerSeq == null) {
			return;
		}
		for (int i = 0; i < refSerSeq.countItems(); i++) {
			DicomObject refSerObj = refSerSeq.getDicomObject(i);
			String serUid = refSerObj.getString(Tag.SeriesInstanceUID);
			RefSer refSer = new RefSer();
			refSerUids.put(serUid, refSer);
			refSer.uid = styUid;
			List<DicomObject> insts = new LinkedList<DicomObject>();
			stys.add(insts);
			DicomElement refImgSeq = refSerObj.get(Tag.ReferencedImageSequence);
			if (refImgSeq != null) {
				for (int j = 0; j < refImgSeq.countItems(); j++) {
					addRefKey(refInsKeys, refSer, insts, styUid, serUid, refImgSeq.getDicomObject(j));
				}
			}
			DicomElement refInsSeq = refSerObj.get(Tag.ReferencedInstanceSequence);
			if (refInsSeq != null) {
				for (int j = 0; j < refInsSeq.countItems(); j++) {
					addRefKey(refInsKeys, refSer, insts, styUid, serUid, refInsSeq.getDicomObject(j));
				}
			}
		}
	}
	
	/**
	 * Each key is the SOP Instance UID plus "#" and a frame number. With frames 2 and 5 the keys
	 * are uid#2 and uid#5 and the count grows by 2. Without frame numbers one uid#0 key is added
	 * and the count grows by 1.
	 */
	protected void addRefKey(Set<String> refInsKeys, RefSer refSer,
			List<DicomObject> insts, String styUid, String serUid, DicomObject ref) {
		String refUid = ref.getString(Tag.ReferencedSOPInstanceUID);
		String clsUid = ref.getString(Tag.ReferencedSOPClassUID);
		int[] refFras = ref.getInts(Tag.ReferencedFrameNumber);
		if (refFras != null) {
			for (int f = 0; f < refFras.length; f++) {
				refInsKeys.add(refUid + "#" + refFras[f]);
			}
			refSer.cnt += refFras.length;
		} else {
			refInsKeys.add(refUid + "#" + 0);
			refSer.cnt += 1;
		}
		// The stored object carries only the study, series, instance and class UIDs.
		DicomObject obj = new BasicDicomObject();
		obj.putString(Tag.StudyInstanceUID, VR.UI, styUid);
		obj.putString(Tag.SeriesInstanceUID, VR.UI, serUid);
		obj.putString(Tag.SOPInstanceUID, VR.UI, refUid);
		obj.putString(Tag.SOPClassUID, VR.UI, clsUid);
		insts.add(obj);
	}

	/**
	 * The constructor passes a null check, so the first call here triggers parsing.
	 */
	@Override
	public IReferenceCheck getReferenceCheck() {
		if (check == null) {
			synchronized (this) {
				if (check == null) {
					getReferences();
				}
			}
		}
		return check;
	}
	
	@Override
	public Iterator<String> getReferencedSeriesUids() {
		// Ensures refSerUids has been filled before it is read.
		getReferenceCheck();
		return refSerUids.keySet().iterator();
	}
	
	@Override
	public IInstance createSelInstance() {
		return new SelRegInstance(this);
	}
	
}
