/*
 * Reads a key object selection document into retrieve descriptors and a reference check.
 * getReferences walks CurrentRequestedProcedureEvidenceSequence and builds one list per study of
 * small objects carrying study, series, retrieve and SOP identifiers. It also counts referenced
 * frames per series and collects "uid#frame" keys from the evidence and from ContentSequence. The
 * results are cached, and getReferenceCheck and getReferencedSeriesUids start that parse on first
 * use.
 */
package com.dalvelia.dicom.internal;

import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IKosInstance;
import com.dalvelia.dicom.IReferenceCheck;
import com.dalvelia.dicom.reference.ReferenceCheck;
import com.dalvelia.dicom.reference.ReferenceSeriesInstance;
import com.dalvelia.thirdparty.dcm4che2.SOPClassCorr;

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

public class KosInstance extends RefInstance implements IKosInstance {

	/**
	 * Maps a series UID to its RefSer, whose uid holds the study UID and whose cnt holds the
	 * number of referenced frames.
	 */
	protected Map<String,ReferenceCheck.RefSer> refSerUids;
	
	public KosInstance(DicomObject reference) {
		super(reference, null);
	}

	@Override
	// Get instances from CurrentRequestedProcedureEvidenceSequence and ContentSequence 
	public Iterable<Collection<DicomObject>> getReferences() {
		// Parsed once; later calls return the same lists.
		if (refs != null)
			return refs;
		DicomElement studies = reference.get(Tag.CurrentRequestedProcedureEvidenceSequence);
		ArrayList<Collection<DicomObject>> stys = new ArrayList<Collection<DicomObject>>(studies.countItems());
		Map<String,ReferenceCheck.RefSer> refSerUids = new HashMap<String,ReferenceCheck.RefSer>();
		Set<String> refInsKeys = new HashSet<String>();
		for (int st = 0; st < studies.countItems(); st++) {
			DicomObject study = studies.getDicomObject(st);
			String styUid = study.getString(Tag.StudyInstanceUID);
			String styDes = study.getString(Tag.StudyDescription);
			List<DicomObject> insts = new LinkedList<DicomObject>();
			stys.add(insts);
			DicomElement series = study.get(Tag.ReferencedSeriesSequence);
			for (int se = 0; se < series.countItems(); se++) {
				DicomObject serie = series.getDicomObject(se);
				String serUid = serie.getString(Tag.SeriesInstanceUID);
				String serNr = serie.getString(Tag.SeriesNumber);
				String aetTitle = serie.getString(Tag.RetrieveAETitle);
				String reLocUid = serie.getString(Tag.RetrieveLocationUID);
				String refUrl = serie.getString(Tag.RetrieveURL);
				String modality = serie.getString(Tag.Modality);
				ReferenceCheck.RefSer refSer = new ReferenceCheck.RefSer();
				// Keyed by series UID, so a series UID that appears again in the evidence replaces
				// the earlier entry.
				refSerUids.put(serUid, refSer);
				refSer.uid = styUid;
				DicomElement instances = serie.get(Tag.ReferencedSOPSequence);
				for (int in = 0; in < instances.countItems(); in++) {
					DicomObject ins = instances.getDicomObject(in);
					String insUid = ins.getString(Tag.ReferencedSOPInstanceUID);
					String clsUid = ins.getString(Tag.ReferencedSOPClassUID);
					clsUid = SOPClassCorr.corr(clsUid);
					int[] refFras = ins.getInts(Tag.ReferencedFrameNumber);
					// Keys follow getKey's "uid#frame" form. Frames 1 and 3 add "uid#1" and
					// "uid#3" and raise cnt by 2. Without frame numbers the key is "uid#0", the
					// key of a single-frame Instance, and cnt rises by 1.
					if (refFras != null) {
						for (int f = 0; f < refFras.length; f++) {
							refInsKeys.add(insUid+"#"+refFras[f]);
						}
						refSer.cnt += refFras.length;
					} else {
						refInsKeys.add(insUid+"#"+0);
						refSer.cnt += 1;
					}
					// Each referenced instance becomes a standalone object with the study and
					// series attributes copied in. Retrieve attributes are written only when
					// present.
					DicomObject obj = new BasicDicomObject();
					obj.putString(Tag.StudyInstanceUID, VR.UI, styUid);
					obj.putString(Tag.StudyDescription, VR.LO, styDes);
					obj.putString(Tag.SeriesInstanceUID, VR.UI, serUid);
					obj.putString(Tag.SeriesNumber, VR.IS, serNr);
					if (aetTitle != null)
						obj.putString(Tag.RetrieveAETitle, VR.AE, aetTitle);
					if (reLocUid != null)
						obj.putString(Tag.RetrieveLocationUID, VR.UI, reLocUid);
					if (refUrl != null)
						obj.putString(Tag.RetrieveURL, VR.ST, refUrl);
					obj.putString(Tag.Modality, VR.CS, modality);
					obj.putString(Tag.SOPInstanceUID, VR.UI, insUid);
					obj.putString(Tag.SOPClassUID, VR.UI, clsUid);
					insts.add(obj);
				}
			}
		}
		// Content items only add instance keys; they add no descriptors and no series counts.
		DicomElement conts =  reference.get(Tag.ContentSequence);
		if (conts != null) {
			for (int c = 0; c < conts.countItems(); c++) { 
				DicomObject cont = conts.getDicomObject(c);
				DicomElement refs =  cont.get(Tag.ReferencedSOPSequence);
				if (refs != null) {
					for (int r = 0; r < refs.countItems(); r++) { 
						DicomObject ref = refs.getDicomObject(r);
						String refUid = ref.getString(Tag.ReferencedSOPInstanceUID);
						int[] refFras = ref.getInts(Tag.ReferencedFrameNumber);
						if (refFras != null) {
							for (int f = 0; f < refFras.length; f++) {
								refInsKeys.add(refUid+"#"+refFras[f]);
							}
						} else 
							refInsKeys.add(refUid+"#"+0);
					}
				}
			}
		}
		// All three results are stored only at the end, with refs last, and check is what
		// getReferenceCheck tests.
		this.refSerUids = refSerUids;
		this.check = new ReferenceSeriesInstance(refSerUids, refInsKeys);
		this.refs = stys;
		return refs;
	}

	@Override
	public IReferenceCheck getReferenceCheck() {
		// Double-checked: the lock stops two threads from parsing at once, and the inner test
		// skips the parse if another thread has finished it.
		if (this.check == null) {
			synchronized(this) {
				if (this.check == null)
					getReferences();
			}
		}
		return this.check;
	}
	
	@Override
	public Iterator<String> getReferencedSeriesUids() {
		// Makes sure the parse has run, so refSerUids is set.
		getReferenceCheck();
		return refSerUids.keySet().iterator();
	}	
	
	@Override
	public IInstance createSelInstance() {
		return new SelKosInstance(this);
	}
}
