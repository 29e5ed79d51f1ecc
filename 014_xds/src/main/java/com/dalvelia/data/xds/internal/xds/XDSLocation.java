package com.dalvelia.data.xds.internal.xds;

import com.dalvelia.dicom.IDicomConvertible;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;

/**
 * Describes where a series was fetched over XDS-I, written as private tags in the "DALVELIA"
 * block.
 */
public class XDSLocation implements IDicomConvertible {
	
	protected String repoUrl;
	protected String homeCommunityUid;
	protected String repositoryUid;
	protected String documentUid;

	public XDSLocation(String repoUrl, String homeCommunityUid, String repositoryUid, String documentUid) {
		this.repoUrl = repoUrl;
		this.homeCommunityUid = homeCommunityUid;
		this.repositoryUid = repositoryUid;
		this.documentUid = documentUid;
	}
	
	public String getProtocol() {
		return "xdsi";
	}

	@Override
	public DicomObject asDicomObject() {
		final DicomObject content = new BasicDicomObject();
		// Keeps only the group and block bits of the reserved tag, so the offsets below are
		// relative to the "DALVELIA" private block.
		final int pGroup = 0xffffff00 & content.resolveTag(0x00930022, "DALVELIA", true);	
		content.putString(pGroup | 0x22, VR.LO, getProtocol());
		content.putString(pGroup | 0x30, VR.ST, homeCommunityUid);
		content.putString(pGroup | 0x28, VR.ST, repositoryUid);
		content.putString(pGroup | 0x29, VR.ST, documentUid);
		content.putString(pGroup | 0x31, VR.ST, repoUrl);
		return content;
	}
}
