/*
 * A patient in a selection that shares its DICOM data with a full Patient but holds only the
 * selected studies.
 */
package com.dalvelia.dicom.internal;

import com.dalvelia.dicom.IPatient;
import com.dalvelia.dicom.IStudy;

import java.util.Iterator;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class SelPatient extends Patient {

	protected Patient patient;
	
	public SelPatient(IPatient patient) {
		super(patient.getDicomObject());
		this.patient = (Patient)patient;
	}
	
	@Override
	public IStudy addStudy(IStudy study) {
		// The study goes into the full patient first, so a duplicate UID yields the existing
		// study. A SelStudy wrapper of it is then stored here, and a study already selected keeps
		// its earlier wrapper.
		study = patient.addStudy(study);
		return super.addStudy(new SelStudy(study));
	}
	
	@Override
	public DicomObject getDicomObject() {
		return patient.getDicomObject();
	}
	
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		Iterator<IStudy> styItr = studies.values().iterator();
		while (styItr.hasNext()) {
			IStudy iSty = styItr.next();
			buf.append(iSty.toString());
		}
		// Shows the selected count over the full patient's count.
		return "  SelPat "+reference.getString(Tag.PatientID)+" ("+studies.size()+"/"+patient.studies.size()+")\n"+
			buf.toString();
	}
	
}
