package com.dalvelia.uploader.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomOutputStream;

/**
 * A small CT image of an identified patient, written as a DICOM file.
 */
public class Dicom {

	public static final String SeriesUID = "1.2.3.4.5.6.2";

	public static byte[] create() throws IOException {
		DicomObject dcm = new BasicDicomObject();
		dcm.putString(Tag.MediaStorageSOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.2");
		dcm.putString(Tag.MediaStorageSOPInstanceUID, VR.UI, "1.2.3.4.5.6.3");
		dcm.putString(Tag.TransferSyntaxUID, VR.UI, UID.ExplicitVRLittleEndian);
		dcm.putString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.2");
		dcm.putString(Tag.SOPInstanceUID, VR.UI, "1.2.3.4.5.6.3");
		dcm.putString(Tag.StudyDate, VR.DA, "20200615");
		dcm.putString(Tag.Modality, VR.CS, "CT");
		dcm.putString(Tag.SeriesDescription, VR.LO, "Head");
		dcm.putString(Tag.PatientName, VR.PN, "Doe^John");
		dcm.putString(Tag.PatientID, VR.LO, "P-4711");
		dcm.putString(Tag.PatientBirthDate, VR.DA, "19700101");
		dcm.putString(0x00101040, VR.LO, "1 Main Street"); // Patient Address
		dcm.putString(0x00090010, VR.LO, "OTHER_VENDOR"); // private creator
		dcm.putString(0x00091001, VR.LO, "secret");
		dcm.putString(Tag.StudyInstanceUID, VR.UI, "1.2.3.4.5.6.1");
		dcm.putString(Tag.SeriesInstanceUID, VR.UI, SeriesUID);
		dcm.putInt(Tag.Rows, VR.US, 2);
		dcm.putInt(Tag.Columns, VR.US, 2);
		dcm.putInt(Tag.BitsAllocated, VR.US, 16);
		dcm.putBytes(Tag.PixelData, VR.OW, new byte[] { 1, 0, 2, 0, 3, 0, 4, 0 });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DicomOutputStream dout = new DicomOutputStream(out);
		dout.writeDicomFile(dcm);
		dout.close();
		return out.toByteArray();
	}
}
