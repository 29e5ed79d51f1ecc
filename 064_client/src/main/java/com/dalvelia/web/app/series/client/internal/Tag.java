/*
 * Constants for the DICOM tags that key the study and series JSON objects the tree reads.
 */
package com.dalvelia.web.app.series.client.internal;

public class Tag {
	
	public static final String 
						StudyDate = "00080020",
						SeriesDate = "00080021",
						Modality = "00080060",
						StudyDescription = "00081030",
						SeriesDescription = "0008103E",
						SeriesInstanceUID = "0020000E",
						ImagesInSeries = "00201003";
}
