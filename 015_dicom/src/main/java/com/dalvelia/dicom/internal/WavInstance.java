/*
 * Multi-frame instance that reports renderer type "wav"; all other behavior is inherited.
 */
package com.dalvelia.dicom.internal;

public class WavInstance extends MultiFrameInstance {

	public WavInstance(MultiFrameBasicDicomObject reference, boolean hasPixels) {
		super(reference, hasPixels);
	}
	
	@Override
	public String getRendererType() {
		return "wav";
	}

}
