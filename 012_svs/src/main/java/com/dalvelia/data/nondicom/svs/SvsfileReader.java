/*
 * Builds a DICOM header for a TIFF-based slide file held in memory and passes the same bytes on as
 * pixel data. readDicom must run first, because it stores the buffer and fills dcm. It takes the
 * patient ID and name from the file name and the pixel matrix size from the first image directory.
 * getData and getRawData then reuse both fields. Each of the four UIDs is built from the file name
 * with its own prefix.
 */
package com.dalvelia.data.nondicom.svs;

import com.dalvelia.data.INonDicomReader;
import com.dalvelia.data.nondicom.svs.tiff.TiffEntry;
import com.dalvelia.data.nondicom.svs.tiff.TiffParser;
import com.dalvelia.data.nondicom.svs.tiff.TiffTag;
import com.dalvelia.dicom.DicomStreamData;
import com.dalvelia.dicom.DicomStreamDataPixel;
import com.dalvelia.thirdparty.dcm4che2.VaUIDUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;

public class SvsfileReader implements INonDicomReader
{
	protected String filename;
	protected DicomObject dcm;
	protected byte[] content;

	public SvsfileReader(String filename)
	{
		this.filename = filename;
	}

	public DicomObject readDicom(byte[] buffer, boolean includeOriginal, DicomObject meta) throws Exception
	{
		content = buffer;
		TiffParser parser = new TiffParser(new ByteArrayInputStream(buffer));
		Map<TiffTag, TiffEntry> header = parser.peekHeader();

		// The patient ID is the file name without its directory, and the name also drops the last
		// extension: /data/slide.1.svs gives ID slide.1.svs and name slide.1, and a name without a
		// dot is used whole.
		String patId = new File(filename).getName();
		int patIdx = patId.lastIndexOf('.');
		String patName = patIdx < 0 ? patId : patId.substring(0, patIdx);

		dcm = new BasicDicomObject();
		dcm.putString(Tag.SOPClassUID, VR.UI, "1.3.6.1.4.1.40771.1003");
		dcm.putString(Tag.PatientID, VR.LO, patId);
		dcm.putString(Tag.PatientName, VR.PN, patName);
		String hash = new File(filename).getName();
		dcm.putString(Tag.StudyInstanceUID, VR.UI, VaUIDUtils.createUID("001", hash, null));
		dcm.putString(Tag.SeriesInstanceUID, VR.UI, VaUIDUtils.createUID("002", hash, null));
		dcm.putString(Tag.SOPInstanceUID, VR.UI, VaUIDUtils.createUID("003", hash, null));
		dcm.putString(Tag.FrameOfReferenceUID, VR.UI, VaUIDUtils.createUID("004", hash, null));
		// (0048,0006) total pixel matrix columns, (0048,0007) total pixel matrix rows
		dcm.putInt(0x00480006, VR.UL, (Integer)header.get(TiffTag.ImageWidth).getValue());
		dcm.putInt(0x00480007, VR.UL, (Integer)header.get(TiffTag.ImageHeight).getValue());
		// The display window is fixed here and is not read from the file.
		dcm.putDouble(Tag.WindowCenter, VR.DS, 128D);
		dcm.putDouble(Tag.WindowWidth, VR.DS, 258D);
		dcm.putString(Tag.Modality, VR.CS, "SM");
		dcm.putDouble(Tag.SpacingBetweenSlices, VR.DS, 1D);
		return dcm;
	}

	public DicomStreamData getData() throws IOException
	{
		// Hands the whole file buffer, read from its first byte, to the pixel stream object; dcm
		// and content are still null unless readDicom ran before.
		DicomStreamData dsd = new DicomStreamDataPixel(dcm, UID.ImplicitVRLittleEndian);
		dsd.read(new ByteArrayInputStream(content));
		return dsd;
	}

	public byte[] getRawData() throws IOException
	{
		return content;
	}
}
