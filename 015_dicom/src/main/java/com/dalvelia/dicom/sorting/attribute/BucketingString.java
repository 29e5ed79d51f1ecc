/*
 * Buckets a tag by its text; a missing value is replaced by "Z", so it shares a bucket with
 * instances whose value is exactly Z.
 */
package com.dalvelia.dicom.sorting.attribute;

import org.dcm4che2.data.DicomObject;

public class BucketingString extends Bucketing<String> {
	
	protected static final String Last = "Z";

	public BucketingString() {
	}

	@Override
	public String resolve(DicomObject dcm, int tag) {
		String ret = dcm.getString(tag);
		if(ret == null)
			ret = Last;
		
		return ret;
	}

}
