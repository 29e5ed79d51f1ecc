/*
 * Holds one patient's studies keyed by Study Instance UID, and links each newly added study back
 * to this patient so that a study can reach its patient and then the root.
 */
package com.dalvelia.dicom.internal;

import com.dalvelia.dicom.IPatient;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.IStudy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class Patient extends DicomNode<DicomObject> implements IPatient {

	protected Root root;
	protected Map<String, IStudy> studies = new HashMap<String, IStudy>();
	
	public Patient(DicomObject reference) {
		super(reference);
	}

	@Override
	public Iterator<IStudy> getStudies() {
		return studies.values().iterator();
	}

	@Override
	public IStudy getStudy(String studyInstUid) {
		return studies.get(studyInstUid);
	}

	/**
	 * Deduplicates by the study's StudyInstanceUID. An existing study with that UID is returned
	 * and the argument is dropped. Only a new study is stored and given this patient, and the cast
	 * requires a Study.
	 */
	public IStudy addStudy(IStudy sty) {
		String styUid = sty.getDicomObject().getString(Tag.StudyInstanceUID);
		IStudy study = studies.get(styUid);
		if (study == null) {
			studies.put(styUid, study = sty);
			((Study)study).setPatient(this);
		}
		return study;
	}
	
	@Override
	public IRoot getRoot() {
		return root;
	}
	
	void setRoot(Root root) {
		this.root = root;
	}
	
}
