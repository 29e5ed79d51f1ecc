package com.dalvelia.uploader.internal.upl.anonymizer;

import com.dalvelia.utils.dcm.AgeString;

import java.util.Date;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

/**
 * Replaces the birth date with a Patient Age (0010,1010) element, or removes it when no age can be
 * derived.
 */
public class ReplacePatientBirthDate implements IReplace {

	DicomElement replace;

	public ReplacePatientBirthDate(DicomObject plain) {

		// Nothing to calculate if the patient age (0010,1010) is already set
		if (plain.contains(0x00101010)) return;

		// Else calculate patient age from patient birth date and the study,
		// series, acquisition or content date
		Date birth = plain.getDate(0x00100030);
		if (birth == null) return;

		// Falls back from study to series, acquisition and content date; the first present one is
		// used.
		Date acq = plain.getDate(0x00080020);
		if (acq == null) acq = plain.getDate(0x00080021);
		if (acq == null) acq = plain.getDate(0x00080022);
		if (acq == null) acq = plain.getDate(0x00080023);
		if (acq == null) return;

		// A reference date before the birth gives a negative lifetime.
		long lifeTimeMs = acq.getTime() - birth.getTime();
		DicomObject dcmObj = new BasicDicomObject();
		dcmObj.putString(0x00101010, VR.AS, AgeString.getAge(lifeTimeMs));
		replace = dcmObj.get(0x00101010);
	}

	@Override
	public DicomElement replace(DicomElement el) {
		return replace;
	}

}
