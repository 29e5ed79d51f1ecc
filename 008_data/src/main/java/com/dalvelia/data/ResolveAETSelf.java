package com.dalvelia.data;

import com.dalvelia.dicom.reference.IResolveAETSource;

// we get the self location
public class ResolveAETSelf implements IResolveAETSource {

	/**
	 * The location returned for every image, whatever its AE title or location UID.
	 */
	protected String base;

	public ResolveAETSelf(String base) {
		this.base = base;
	}

	
	/**
	 * Resolves the host to get the image from.
	 */
	@Override
	public String resolveAETitle(String aet, String locUid) {
		return base;
	}
}
