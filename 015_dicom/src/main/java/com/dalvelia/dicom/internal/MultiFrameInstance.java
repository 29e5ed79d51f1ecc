/*
 * Instance for one frame. Its frame number is the 1-based index, so its keys run "uid#1", "uid#2"
 * and onward.
 */
package com.dalvelia.dicom.internal;

import com.dalvelia.dicom.IInstance;

public class MultiFrameInstance extends AbstractInstance<MultiFrameBasicDicomObject> {

	public MultiFrameInstance(MultiFrameBasicDicomObject reference, boolean hasPixels) {
		super(reference, hasPixels);
	}

	@Override
	public int getFrameNr() {
		return reference.getIndex();
	}
	
	@Override
	public IInstance createSelInstance() {
		return new SelInstance<>(this);
	}	
}
