/*
 * Resolves a numeric tag as a double, with missing values as -Double.MAX_VALUE, so they are
 * ordered first.
 */
package com.dalvelia.dicom.sorting.attribute;

import org.dcm4che2.data.DicomObject;

public class BucketingDouble extends Bucketing<Double> {

	@Override
	public Double resolve(DicomObject dcm, int tag) {
		return dcm.getDouble(tag, -Double.MAX_VALUE);
	}

}
