/*
 * Replacement that always returns null, removing any element it is mapped to.
 */
package com.dalvelia.uploader.internal.upl.anonymizer;

import org.dcm4che2.data.DicomElement;

public class ReplaceNull implements IReplace {

	@Override
	public DicomElement replace(DicomElement el) {
		return null;
	}

}
