package com.dalvelia.renderer;

import org.dcm4che2.data.DicomObject;

/**
 * Extension point {@link BlendingFactory#ExtPt}.
 */
public interface IBlendingConstr {

	public boolean isApplicable(DicomObject prev, DicomObject next);

	public IBlending create(DicomObject prev, DicomObject next);
}
