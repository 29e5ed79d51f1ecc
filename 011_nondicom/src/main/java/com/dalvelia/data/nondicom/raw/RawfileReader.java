/*
 * Turns a MetaImage pair, a .mhd text header and a .raw voxel file, into DICOM data. readDicom
 * puts its own buffer into a shared store with a synchronous putFile event to "import.raw". It
 * then asks for the partner file with getFile and returns null while that is absent, so only the
 * call for the second half of a pair yields a result. getData and getRawData use the state
 * readDicom sets, so they need a successful readDicom first.
 */
package com.dalvelia.data.nondicom.raw;

import com.dalvelia.data.INonDicomReader;
import com.dalvelia.dicom.DicomStreamData;
import com.dalvelia.dicom.DicomStreamDataPixel;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.thirdparty.dcm4che2.VaUIDUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class RawfileReader implements INonDicomReader {
	
	protected String filename;
	
	protected DicomObject dcm;
	
	protected byte[] content;

	
	public RawfileReader(String filename) {
		this.filename = filename;
	}
	
	@Override
	public DicomObject readDicom(byte[] buffer, boolean includeOriginal, DicomObject meta) {
		IEvent put = EventManager.getInstance().createEvent(RawfileRegistry.eventPutFile);
		put.setPayload(new Object[] { filename, buffer });
		put.setDestination(null, "import.raw");
		put.sendSync();
		// Swaps the four-character suffix, so "scan.mhd" asks for "scan.raw" and the reverse;
		// createReader only accepts names that end in one of these suffixes.
		String otherFile = filename.substring(0, filename.length() - 4);
		otherFile += filename.endsWith(".mhd") ? ".raw" : ".mhd";

		IEvent get = EventManager.getInstance().createEvent(RawfileRegistry.eventGetFile);
		get.setPayload(otherFile);
		get.setDestination(null, "import.raw");
		IResultInfo res = get.sendSync();
		byte[] otherBuffer = (byte[]) res.get("raw");
		if (otherBuffer == null)
			return null;
		byte[] header = null;
		// Whichever half arrives second, the .mhd bytes become the header and the .raw bytes
		// become the pixel content.
		if (filename.endsWith(".mhd")) {
			header = buffer;
			this.content = otherBuffer;
		} else {
			header = otherBuffer;
			this.content = buffer;
		}
		this.dcm = toDicom(header);
		return this.dcm;
	}

	protected DicomObject toDicom(byte[] header) {
		String hdr = new String(header);
		int dimBeg = hdr.indexOf("DimSize = ");
		if (dimBeg < 0)
			return null;
		dimBeg += "DimSize = ".length();
		// Example: "DimSize = 256 256 40\n" gives dims "256 256 40", xEnd 3 and yEnd 7; trim drops
		// a trailing \r left by CRLF headers.
		int dimEnd = hdr.indexOf("\n", dimBeg);
		if (dimEnd < 0)
			return null;
		String dims = hdr.substring(dimBeg, dimEnd);
		int xEnd = dims.indexOf(' ');
		if (xEnd < 0)
			return null;
		int yEnd = dims.indexOf(' ', xEnd + 1);
		if (yEnd < 0)
			return null;
		int xSize = parseDim(dims.substring(0, xEnd));
		int ySize = parseDim(dims.substring(xEnd + 1, yEnd));
		int zSize = parseDim(dims.substring(yEnd + 1).trim());
		// Columns and rows are written as unsigned 16-bit values, hence the 0xFFFF limit.
		if (xSize <= 0 || ySize <= 0 || zSize <= 0 || xSize > 0xFFFF || ySize > 0xFFFF)
			return null;
		// The long product avoids int overflow. One byte per voxel is required, so 256*256*40
		// needs 2,621,440 bytes.
		if (this.content != null && (long) xSize * ySize * zSize > this.content.length)
			return null;

		String patId = "RAW-FILE";
		
		DicomObject dcm = new BasicDicomObject();
		
		
		dcm.putString(0x0008_0016, VR.UI, "1.3.6.1.4.1.40771.1001");
		
		dcm.putString(0x0010_0020, VR.LO, patId);

		dcm.putString(0x0020_000d, VR.UI, VaUIDUtils.createUID());
		dcm.putString(0x0020_000e, VR.UI, VaUIDUtils.createUID());
		dcm.putString(0x0008_0018, VR.UI, VaUIDUtils.createUID());
		
		
		// The depth becomes the number of frames, x becomes the columns and y becomes the rows.
		dcm.putInt(0x0028_0008, VR.IS, zSize);
		dcm.putInt(0x0028_0011, VR.US, xSize);
		dcm.putInt(0x0028_0010, VR.US, ySize);

		dcm.putDouble(0x0028_1050, VR.DS, 128);
		dcm.putDouble(0x0028_1051, VR.DS, 258);
		dcm.putInt(0x0028_0100, VR.US, 8);
		dcm.putInt(0x0028_0101, VR.US, 8);
		dcm.putInt(0x0028_0002, VR.US, 1);
		dcm.putString(0x0028_0004, VR.CS, "MONOCHROME2");
		
		dcm.putString(0x0008_0060, VR.CS, "US");
		dcm.putDouble(0x0018_0088, VR.DS, (double)1);
		
		return dcm;
	}

	/**
	 * Unparsable text yields -1, which the positive-size check in toDicom rejects.
	 */
	private static int parseDim(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public DicomStreamData getData() throws IOException {
		// The pixel bytes are read as implicit VR little endian.
		DicomStreamData dsd = new DicomStreamDataPixel(dcm, "1.2.840.10008.1.2");
		dsd.read(new ByteArrayInputStream(this.content));
		return dsd;
	}

	@Override
	public byte[] getRawData() throws IOException {
		return content;
	}

}
