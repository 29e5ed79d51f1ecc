// Stand-in for the dcm4che2 class org.dcm4che2.data.UID, written for this project: the UIDs the
// project names (values from the DICOM standard, PS3.6 Annex A).
package org.dcm4che2.data;

public final class UID {

	public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";
	public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";
	public static final String ExplicitVRBigEndian = "1.2.840.10008.1.2.2";
	public static final String JPEGBaseline1 = "1.2.840.10008.1.2.4.50";
	public static final String MediaStorageDirectoryStorage = "1.2.840.10008.1.3.10";
	public static final String SecondaryCaptureImageStorage = "1.2.840.10008.5.1.4.1.1.7";
	public static final String SpatialRegistrationStorage = "1.2.840.10008.5.1.4.1.1.66.1";
	public static final String SegmentationStorage = "1.2.840.10008.5.1.4.1.1.66.4";
	public static final String BasicTextSRStorage = "1.2.840.10008.5.1.4.1.1.88.11";
	public static final String ComprehensiveSRStorage = "1.2.840.10008.5.1.4.1.1.88.33";
	public static final String KeyObjectSelectionDocumentStorage = "1.2.840.10008.5.1.4.1.1.88.59";
	public static final String RTDoseStorage = "1.2.840.10008.5.1.4.1.1.481.2";
	public static final String RTStructureSetStorage = "1.2.840.10008.5.1.4.1.1.481.3";
	public static final String StudyRootQueryRetrieveInformationModelFIND = "1.2.840.10008.5.1.4.1.2.2.1";

	private UID() {
	}
}
