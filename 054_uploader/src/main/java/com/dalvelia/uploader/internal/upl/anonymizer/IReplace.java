/*
 * Maps one element to its replacement; null drops the element.
 */
package com.dalvelia.uploader.internal.upl.anonymizer;

import org.dcm4che2.data.DicomElement;

public interface IReplace {

	public DicomElement replace(DicomElement el);
}
