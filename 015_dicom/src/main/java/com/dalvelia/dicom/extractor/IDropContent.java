package com.dalvelia.dicom.extractor;

/**
 * 
 * Interface for file types extractors used in the Dicom environment.
 * Allows to extract Dicom :) (e.g., Jpegs contain Dicoms and so on).
 * 
 */
public interface IDropContent {

	/**
	 * Extension point id under which IDropContent implementations are registered.
	 * DropContentFactory builds its list from it.
	 */
	public static final String ExtPt = "com.dalvelia.dicom.DropContent";
	/**
	 * Extracts the content bytes of the dropped data.
	 * @param base64orURL representation of the dropped data
	 * @return the extracted bytes, null if not handled.
	 */
	public byte[] getContent(String base64orURL);
}
