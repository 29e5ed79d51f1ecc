/*
 * Resolves a date tag to epoch milliseconds; a missing date becomes -Double.MAX_VALUE, so it
 * buckets before every real date.
 */
package com.dalvelia.dicom.sorting.attribute;

import java.util.Date;

import org.dcm4che2.data.DicomObject;

public class BucketingDate extends Bucketing<Double> {

	@Override
	public Double resolve(DicomObject dcm, int tag) {
		Date date = dcm.getDate(tag);
		if(date == null)
			return -Double.MAX_VALUE;
		
		return (double)date.getTime();
	}

}
