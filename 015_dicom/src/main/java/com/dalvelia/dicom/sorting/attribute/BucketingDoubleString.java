/*
 * Parses a numeric string tag as a double; missing or empty text orders first, and non-numeric
 * text throws NumberFormatException.
 */
package com.dalvelia.dicom.sorting.attribute;

import org.dcm4che2.data.DicomObject;

public class BucketingDoubleString extends Bucketing<Double> {

	@Override
	public Double resolve(DicomObject dcm, int tag) {
		String s = dcm.getString(tag, "");
		if(s.length() == 0)
			return -Double.MAX_VALUE;
		
		return Double.parseDouble(s);
	}

}
