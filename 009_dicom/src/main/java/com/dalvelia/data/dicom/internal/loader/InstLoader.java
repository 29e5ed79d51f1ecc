/*
 * Base for loaders that connect the association held in ass to one application entity, issue one
 * load call per requested item, and disconnect. Subclasses only choose the association in their
 * constructors, so ass must be set before either loadData runs.
 */
package com.dalvelia.data.dicom.internal.loader;

import com.dalvelia.data.dicom.internal.association.CLoadAssociation;
import com.dalvelia.data.dicom.internal.request.RequestedAppEntity;
import com.dalvelia.data.dicom.internal.request.RequestedLeaf;
import com.dalvelia.data.dicom.internal.request.RequestedStudy;

import java.util.Iterator;
import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public abstract class InstLoader {

	protected CLoadAssociation ass;

	/**
	 * Walks every requested study and its leaves on a single connection. A leaf without an
	 * instance UID passes null instead of a one-element UID array.
	 */
	public void loadData(RequestedAppEntity requestedAppEnt) {
		String aet = requestedAppEnt.getAET();
		String hst = requestedAppEnt.getHost();
		int port = requestedAppEnt.getPort();
		ass.connect(aet, hst, port);
		RequestedStudy rqSty;
		RequestedLeaf rqLeaf;
		String styUid,serUid,insUid;
		Iterator<RequestedLeaf> rqLeafItr;
		Iterator<RequestedStudy> rqStyItr = requestedAppEnt.studiesToLoad();
		while(rqStyItr.hasNext()) {
			rqSty = rqStyItr.next();
			styUid = rqSty.getStudyInstanceUid();
			rqLeafItr = rqSty.leafs();
			while(rqLeafItr.hasNext()) {
				rqLeaf = rqLeafItr.next();
				serUid = rqLeaf.getSeriesInstanceUid();
				insUid = rqLeaf.getInstanceUid();
				ass.cload(styUid, serUid, insUid != null ? new String[]{insUid} : null, 0, null);
			}
		}
		ass.disconnect();
	}

	/**
	 * Takes the study, series and SOP instance UIDs from each given object, so n objects give n
	 * load calls on one connection.
	 */
	public void loadData(RequestedAppEntity requestedAppEnt, List<DicomObject> dcms) {
		String aet = requestedAppEnt.getAET();
		String hst = requestedAppEnt.getHost();
		int port = requestedAppEnt.getPort();
		ass.connect(aet, hst, port);
		DicomObject dcm;
		String styUid,serUid,insUid;
		for (int i = 0; i < dcms.size(); i++) {
			dcm = dcms.get(i);
			styUid = dcm.getString(Tag.StudyInstanceUID);
			serUid = dcm.getString(Tag.SeriesInstanceUID);
			insUid = dcm.getString(Tag.SOPInstanceUID);
			ass.cload(styUid, serUid, new String[]{insUid}, 0, null);
		}
		ass.disconnect();
	}

}
