// Stand-in for the dcm4che2 class org.dcm4che2.media.FileMetaInformation, written for this project:
// the file meta information (group 0002, PS3.10 7.1) for a data set.
package org.dcm4che2.media;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Implementation;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;

public class FileMetaInformation {

	private final DicomObject fmi = new BasicDicomObject();

	/** Version 1, SOP class and instance of dcm, its transfer syntax (default explicit VR LE). */
	public FileMetaInformation(DicomObject dcm) {
		fmi.putBytes(0x00020001, VR.OB, new byte[] { 0, 1 }); // File Meta Information Version
		fmi.putString(Tag.MediaStorageSOPClassUID, VR.UI, dcm.getString(Tag.SOPClassUID));
		fmi.putString(Tag.MediaStorageSOPInstanceUID, VR.UI, dcm.getString(Tag.SOPInstanceUID));
		setTransferSyntaxUID(dcm.getString(Tag.TransferSyntaxUID, UID.ExplicitVRLittleEndian));
		fmi.putString(0x00020012, VR.UI, Implementation.classUID()); // Implementation Class UID
		fmi.putString(Tag.ImplementationVersionName, VR.SH, Implementation.versionName());
	}

	public void setTransferSyntaxUID(String tsuid) {
		fmi.putString(Tag.TransferSyntaxUID, VR.UI, tsuid);
	}

	public DicomObject getDicomObject() {
		return fmi;
	}
}
