package com.dalvelia.ui.headless;

import com.dalvelia.renderer.IBlending;
import com.dalvelia.renderer.IBlendingConstr;

import org.dcm4che2.data.DicomObject;

/**
 * Applies to every key frame pair, so it blends whatever the factory passes to it.
 */
public class PGBlendingConstr implements IBlendingConstr {
	
	public boolean isApplicable(DicomObject prev, DicomObject next) {
		return true;
	}
	
	public IBlending create(DicomObject prev, DicomObject next) {
		return new PGBlending(prev,next);
	}
}
