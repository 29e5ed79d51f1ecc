/*
 * Instance whose renderer type is "sr"; all other behavior comes from Instance.
 */
package com.dalvelia.dicom.internal;

import org.dcm4che2.data.DicomObject;

public class SrInstance extends Instance {

	public SrInstance(DicomObject reference, boolean hasPixels) {
		super(reference, hasPixels);
	}

	@Override
	public String getRendererType() {
		return "sr";
	}
}
