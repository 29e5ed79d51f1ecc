package com.dalvelia.data;

/**
 * Construct reader classes for non DICOM data
 *
 */
public interface INonDicomConstr {

	/**
	 * Extension point id for registering non DICOM reader constructors.
	 */
	public static final String ExtPt = "com.dalvelia.data.NonDicomReaderProvider";

	public INonDicomReader createReader(byte[] content, String filename);
}
