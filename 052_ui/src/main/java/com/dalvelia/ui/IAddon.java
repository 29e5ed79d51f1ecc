/*
 * Declares an extension-point id and a method that builds a string from two DICOM objects.
 */
package com.dalvelia.ui;

import org.dcm4che2.data.DicomObject;

public interface IAddon {
	
	final String ExtPt = "com.dalvelia.ui.AddonProvider";
	
	public String buildAddon(DicomObject left, DicomObject right);

}
