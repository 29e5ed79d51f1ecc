/*
 * Returns the DICOM object's patient name, formatted in full by DcmValue, or null when the tag is
 * absent.
 */
package com.dalvelia.renderer.sr.formatter;

import com.dalvelia.dicom.util.DcmValue;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class PNFormatter {

	public static String format(DicomObject dcm) {
		String patName = dcm.getString(Tag.PatientName);
		if (patName != null) 
			patName = DcmValue.formatPersonNameFull(patName);
		return patName;
	}
	
}
