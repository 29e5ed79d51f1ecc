/*
 * Builds a reference check from a DICOM object's referenced-series structures by filling the
 * inherited key set and series map. The main constructor collects references from the referenced
 * series, blending, graphic annotation, displayed area selection and spatial registration
 * sequences. Each sequence is read both as a series sequence and through the nested referenced
 * series sequences of its items. Each image or instance item becomes frame keys through addFrame.
 */
package com.dalvelia.dicom.reference;

import java.util.Map;
import java.util.Set;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class ReferenceSeriesInstance extends ReferenceCheck {

	public static ReferenceSeriesInstance create(DicomObject dcm) {
		DicomElement refSerSeq = dcm.get(Tag.ReferencedSeriesSequence);
		// Without a top-level ReferencedSeriesSequence the caller gets null, even when the other
		// sequences are present.
		if(refSerSeq == null)
			return null;
		return new ReferenceSeriesInstance(dcm);
	}

	/**
	 * For combined references
	 * @param refSerUids
	 * @param refInsKeys
	 */
	public ReferenceSeriesInstance(Map<String,RefSer> refSerUids, Set<String> refInsKeys) {
		// The given set and map are stored, not copied, so several checks can share the same
		// collections and add to them.
		this.refInsKeys = refInsKeys;
		this.refSerUids = refSerUids;
	}

	public ReferenceSeriesInstance(DicomObject dcm) {
		String styUid = dcm.getString(Tag.StudyInstanceUID);
		DicomElement refSerSeq = dcm.get(Tag.ReferencedSeriesSequence);
		if(refSerSeq != null) {
			addSeriesInstances(refSerSeq, styUid);
		}
		DicomElement bs = dcm.get(Tag.BlendingSequence);
		if(bs != null) {
			addSeriesInstances(bs, styUid);
			// Each blending item may also carry its own VOI LUT references.
			for(int i=0;i<bs.countItems();i++) {
				DicomElement sVOIs = bs.getDicomObject(i).get(Tag.SoftcopyVOILUTSequence);
				if(sVOIs != null) {
					addSeriesInstances(sVOIs, styUid);
				}
			}
		}
		DicomElement gas = dcm.get(Tag.GraphicAnnotationSequence);
		if(gas != null) {
			addSeriesInstances(gas, styUid);
		}
		DicomElement dass = dcm.get(Tag.DisplayedAreaSelectionSequence);
		if(dass != null) {
			addSeriesInstances(dass, styUid);
		}
		DicomElement rsrs = dcm.get(Tag.ReferencedSpatialRegistrationSequence);
		if(rsrs != null) {
			addSeriesInstances(rsrs, styUid);
		}
	}
	
	protected void addSeriesInstances(DicomElement seq, String styUid) {
		if(seq == null)
			return;
		addSeriesInstancesFromSeriesSequence(seq, styUid);
		for(int i=0;i<seq.countItems();i++) {
			DicomObject seqdo = seq.getDicomObject(i);
			addSeriesInstancesFromSeriesSequence(seqdo.get(Tag.ReferencedSeriesSequence), styUid);
		}
	}
	
	protected void addSeriesInstancesFromSeriesSequence(DicomElement refSerSeq, String styUid) {
		if(refSerSeq == null)
			return;
		for(int i=0;i<refSerSeq.countItems();i++) {
			DicomObject refSerObj = refSerSeq.getDicomObject(i);
			String si = refSerObj.getString(Tag.SeriesInstanceUID);
			RefSer rSer = new RefSer();
			// Items without a series UID are left out of the map, but their frame keys still go
			// into the key set. A repeated UID replaces the earlier entry along with its count.
			if(si != null)
				refSerUids.put(si, rSer);
			rSer.uid = styUid;	//uid holds the study instance UID
			DicomElement refImgSeq = refSerObj.get(Tag.ReferencedImageSequence);
			if(refImgSeq != null) {
				for(int j=0;j<refImgSeq.countItems();j++) {
					addFrame(refImgSeq.getDicomObject(j), rSer);
				}
			}
			DicomElement refInsSeq = refSerObj.get(Tag.ReferencedInstanceSequence);
			if(refInsSeq != null) {
				for(int j=0;j<refInsSeq.countItems();j++) {
					addFrame(refInsSeq.getDicomObject(j), rSer);
				}
			}
		}
	}

	protected void addFrame(DicomObject ref, RefSer rSer) {
		String refUid = ref.getString(Tag.ReferencedSOPInstanceUID);
		int[] refFras = ref.getInts(Tag.ReferencedFrameNumber);
		if(refFras != null) {
			for(int f=0;f<refFras.length;f++)
				refInsKeys.add(refUid + "#" + refFras[f]);
			// For example, frame numbers 2 and 5 on instance X add X#2 and X#5 and raise the count
			// by 2.
			rSer.cnt += refFras.length;
		}
		else {
			//No frame means two states: Only one frame or all frames will be referenced
			refInsKeys.add(refUid + "#" + 0);
			rSer.cnt++;
		}
	}
}
