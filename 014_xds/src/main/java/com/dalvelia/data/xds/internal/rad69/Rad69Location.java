package com.dalvelia.data.xds.internal.rad69;

import com.dalvelia.dicom.IDicomConvertible;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

public class Rad69Location implements IDicomConvertible {
	
	protected String protocol;
	protected String url;

	public Rad69Location(String protocol, String url) {
		this.protocol = protocol;
		this.url = url;
	}
	
	public String getProtocol() {
		return protocol;
	}
	
	@Override
	public DicomObject asDicomObject() {
		final DicomObject content = new BasicDicomObject();
		// Reserves the private creator "DALVELIA" and keeps only the group and block bits, so the
		// element offsets below land in that block.
		final int pGroup = 0xffffff00 & content.resolveTag(0x00930022, "DALVELIA", true);	
		content.putString(pGroup | 0x22, VR.LO, getProtocol());
		// The URL is ST and is not length-limited like the LO protocol.
		content.putString(pGroup | 0x26, VR.ST, url);
		return content;
	}
}
