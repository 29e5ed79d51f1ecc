/*
 * Writes one patient as a ParticipantObjectIdentification element with type code 1 and role 1,
 * identified by its DICOM PatientID. It adds the patient-number ID type code and the formatted
 * patient name. The ID and name are escaped; the Code.toString attributes are fixed literals.
 */
package com.dalvelia.atna.message;

import com.dalvelia.dicom.IPatient;
import com.dalvelia.dicom.util.DcmValue;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class ParticipatingObjectPatient {
	protected IPatient pat;
	
	public ParticipatingObjectPatient(IPatient pat) {
		this.pat = pat;
	}
	
	public String toXML() {
		DicomObject dcm = pat.getDicomObject();
		String patId = dcm.getString(Tag.PatientID);
		// The raw PatientName is formatted by DcmValue.formatPersonNameFull first and escaped only
		// when appended below.
		String patName = DcmValue.formatPersonNameFull(dcm.getString(Tag.PatientName));
		
		StringBuilder buf = new StringBuilder();
		
		buf.append("  <ParticipantObjectIdentification ParticipantObjectID=\""+ Code.escape(patId) +"\"" +
				" ParticipantObjectTypeCode=\"1\"" +
				" ParticipantObjectTypeCodeRole=\"1\"" +
				">\n");
		
		// Code.toString does not escape its arguments, so these literals must stay free of quotes
		// and markup.
		buf.append("    <ParticipantObjectIDTypeCode "+ Code.toString("2", "RFC-3881", "Patient Number") + " />\n");
		buf.append("    <ParticipantObjectName>" + Code.escape(patName) + "</ParticipantObjectName>\n");
		buf.append("  </ParticipantObjectIdentification>\n");
		
		return buf.toString();
	}
}
