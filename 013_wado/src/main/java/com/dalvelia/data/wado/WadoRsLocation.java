/*
 * Holds a WADO-RS protocol and URL and converts them into a DICOM object as two private string
 * elements.
 */
package com.dalvelia.data.wado;

import com.dalvelia.dicom.IDicomConvertible;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class WadoRsLocation implements IDicomConvertible {
	protected String protocol;
	protected String url;

	public WadoRsLocation(String protocol, String url) {
		this.protocol = protocol;
		this.url = url;
	}

	public String getProtocol() {
		return protocol;
	}

	@Override
	public DicomObject asDicomObject() {
		DicomObject content = new BasicDicomObject();
		// Resolve the private block reserved for the "DALVELIA" creator
		int pGroup = ~0xff & content.resolveTag(
				0x00930022, "DALVELIA", true);
		content.putString(pGroup | 0x22, VR.LO, getProtocol());
		content.putString(pGroup | 0x26, VR.ST, url);
		return content;
	}
}
