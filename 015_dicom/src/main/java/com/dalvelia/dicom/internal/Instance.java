/*
 * Single-frame instance: its frame number is always 0, so getKey yields the SOP instance UID plus
 * "#0".
 */
package com.dalvelia.dicom.internal;

import com.dalvelia.dicom.IInstance;

import org.dcm4che2.data.DicomObject;

public class Instance extends AbstractInstance<DicomObject> {

	public Instance(DicomObject reference, boolean hasPixels) {
		super(reference, hasPixels);
	}

	@Override
	public int getFrameNr() {
		return 0;
	}

	@Override
	public IInstance createSelInstance() {
		return new SelInstance<>(this);
	}
}
