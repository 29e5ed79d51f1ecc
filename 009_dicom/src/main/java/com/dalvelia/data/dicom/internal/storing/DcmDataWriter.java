/*
 * Writes one held DICOM dataset to a C-STORE data stream, encoded with the transfer syntax that
 * the caller passes in.
 */
package com.dalvelia.data.dicom.internal.storing;

import java.io.IOException;

import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.net.DataWriter;
import org.dcm4che2.net.PDVOutputStream;

public class DcmDataWriter implements DataWriter {

	protected DcmInfo info;

	public DcmDataWriter(DcmInfo info) {
		this.info = info;
	}
	
	public void writeTo(PDVOutputStream out, String tsuid) throws IOException {
		DicomOutputStream dOut = new DicomOutputStream(out);
		dOut.writeDataset(info.dcm, tsuid);
	}

}
