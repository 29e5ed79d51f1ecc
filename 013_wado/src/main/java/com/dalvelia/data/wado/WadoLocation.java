/*
 * Holds a WADO series location and writes its scheme name and URL as two private elements under
 * creator "DALVELIA", in the form WadoArchiveHandler reads back.
 */
package com.dalvelia.data.wado;

import com.dalvelia.dicom.IDicomConvertible;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class WadoLocation implements IDicomConvertible {

	public WadoLocation(String protocol, String url) {
		this.protocol = protocol;
		this.url = url;
	}
	
	public String getProtocol() {
		return protocol;
	}
	
	@Override
	public DicomObject asDicomObject() {
		DicomObject content = new BasicDicomObject();
		
		// Passing true reserves the private block when it is absent.
		int pGroup = content.resolveTag(0x00930022, "DALVELIA", true) & 0xffffff00;
		
		content.putString(pGroup | 0x22, VR.LO, getProtocol());
		content.putString(pGroup | 0x26, VR.ST, url);
		
		return content;
	}
	
	protected String protocol, url;
}
