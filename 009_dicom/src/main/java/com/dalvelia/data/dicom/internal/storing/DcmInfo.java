/*
 * Holds a DICOM object together with its transfer syntax, SOP class and instance UIDs.
 */
package com.dalvelia.data.dicom.internal.storing;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class DcmInfo {

	public String tsuid;
	public String clsUid;
	public String insUid;
	public DicomObject dcm;
	
	public DcmInfo(DicomObject dcm) {
		this.dcm = dcm;
		
		tsuid = dcm.getString(Tag.TransferSyntaxUID);
		// The file meta UID is used first, and the dataset's own SOP UID is the fallback when it
		// is absent.
		clsUid = dcm.getString(Tag.MediaStorageSOPClassUID, dcm.getString(Tag.SOPClassUID));
		insUid = dcm.getString(Tag.MediaStorageSOPInstanceUID, dcm.getString(Tag.SOPInstanceUID));
	}
}
