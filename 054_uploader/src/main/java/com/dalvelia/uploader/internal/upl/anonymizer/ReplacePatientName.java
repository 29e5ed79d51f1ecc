/*
 * Replacement that ignores its input and always returns one prebuilt Patient Name element, whose
 * value is the given uid followed by ^^^.
 */
package com.dalvelia.uploader.internal.upl.anonymizer;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class ReplacePatientName implements IReplace {

	protected DicomElement replace;

	public ReplacePatientName(String uid) {
		DicomObject dcmObj = new BasicDicomObject();
		// Patient Name (0010,0010)
		dcmObj.putString(0x00100010, VR.PN, uid + "^^^");
		replace = dcmObj.get(0x00100010);
	}

	@Override
	public DicomElement replace(DicomElement el) {
		return replace;
	}

}
