/*
 * Loads meta data for the requested studies of one application entity into the studies map, which
 * the handlers made by subclasses share. loadData connects and, when the offered transfer syntaxes
 * are not supported, switches to a full-load association from createHwAssociation. It then issues
 * load calls: leaves without an instance UID request their series directly, and others pass
 * through a RequestBundler that returns a bundle only when one is complete. Each call is followed
 * by an image set update on chan, and an LWResponse is told about each request and about the end.
 */
package com.dalvelia.data.dicom.internal.loader;

import com.dalvelia.data.DataHandlerFeedback;
import com.dalvelia.data.dicom.internal.RequestBundle;
import com.dalvelia.data.dicom.internal.RequestBundler;
import com.dalvelia.data.dicom.internal.association.CLoadAssociation;
import com.dalvelia.data.dicom.internal.handata.FullHandler;
import com.dalvelia.data.dicom.internal.handata.IDataHandler;
import com.dalvelia.data.dicom.internal.handata.IDataUpdater;
import com.dalvelia.data.dicom.internal.hanresponse.LWResponse;
import com.dalvelia.data.dicom.internal.request.RequestedAppEntity;
import com.dalvelia.data.dicom.internal.request.RequestedLeaf;
import com.dalvelia.data.dicom.internal.request.RequestedStudy;
import com.dalvelia.event.EventManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomObject;

/**
 * Base class for loaders which request the meta data of the requested studies,
 * series and instances of an application entity.
 */
public abstract class MetaLoader {

	protected CLoadAssociation ass;
	protected Map<String, List<DicomObject>> studies = new HashMap<>();
	protected IDataUpdater upd;
	protected String chan;

	protected MetaLoader(IDataUpdater upd, String chan) {
		this.upd = upd;
		this.chan = chan;
	}

	/**
	 * Loads the requested data from the given application entity.
	 *
	 * @param requestedAppEnt
	 */
	public void loadData(RequestedAppEntity requestedAppEnt) {
		// The response delegate gets the same studies map as the handlers.
		LWResponse dimseDelegate = new LWResponse(requestedAppEnt, studies);
		String aet = requestedAppEnt.getAET(); 	// Application Entity Title
		String hst = requestedAppEnt.getHost();
		int port = requestedAppEnt.getPort();
		ass.connect(aet, hst, port);

		/**
		 * Falls back to a full load association if the offered transfer syntaxes
		 * (without pixel data) are not supported.
		 */
		if (!ass.areOfferedTransferSyntaxesSupported()) {
			System.out.println("{"+ EventManager.getInstance().getSessionId() + "} NoPixelData transfer syntax not supported");
			ass.disconnect();
			// The arguments are read from the old association before ass is reassigned, so the
			// full-load association keeps the same class UIDs and instance count.
			ass = createHwAssociation(ass.getClassUidsToLoad(), new FullHandler(studies, ass.getDelegate().getNumberOfInstancesToLoad(), upd));
			ass.connect(aet, hst, port);
		}
		// This runs after a possible fallback, so the delegate of whichever association is now
		// current gets the requested entity.
		ass.getDelegate().setRequestedAppEntity(requestedAppEnt);

		/**
		 * Bundles the instances per series
		 */
		RequestBundler bundler = new RequestBundler();
		String styUid, serUid, insUid;	// UID -> UniqueIdentifier
		Iterator<RequestedStudy> rqStyItr = requestedAppEnt.studiesToLoad();
		while(rqStyItr.hasNext()) {
			RequestedStudy rqSty = rqStyItr.next();
			styUid = rqSty.getStudyInstanceUid();

			Iterator<RequestedLeaf> rqLeafItr = rqSty.leafs();
			while(rqLeafItr.hasNext()) {
				RequestedLeaf rqLeaf = rqLeafItr.next();
				serUid = rqLeaf.getSeriesInstanceUid();
				insUid = rqLeaf.getInstanceUid();
				if (insUid == null) {
					// Each load call is preceded by notifyRequest, and notifyRequestsFinished
					// follows all of them.
					dimseDelegate.notifyRequest();
					ass.cload(styUid, serUid, null, 0, dimseDelegate);
					updateImageSets(serUid);
				} else {
					RequestBundle bundle = bundler.bundleRequests(styUid, serUid, insUid);
					if (bundle != null) {
						dimseDelegate.notifyRequest();
						ass.cload(bundle.styUid, bundle.serUid, bundle.insUids, 0, dimseDelegate);
						updateImageSets(bundle.serUid);
					}
				}
				// Because this runs after the last leaf of each study, a bundle never carries
				// instances across two studies.
				if (!rqLeafItr.hasNext()) { // flush the pending bundle after the last leaf
					RequestBundle bundle = bundler.bundleRequests(null, null, null);
					if (bundle != null) {
						dimseDelegate.notifyRequest();
						ass.cload(bundle.styUid, bundle.serUid, bundle.insUids, 0, dimseDelegate);
						updateImageSets(bundle.serUid);
					}
				}
			}
		}
		dimseDelegate.notifyRequestsFinished();
		ass.disconnect();
	}

	/**
	 * Sends an image set update event on chan through the EventManager singleton.
	 */
	protected void updateImageSets(String serUid) {
		DataHandlerFeedback.sendISUpdate(EventManager.getInstance(), chan);
	}

	/**
	 * Used only for the fallback in loadData. It must return a full-load association of the
	 * subclass's retrieval kind, built with the given handler.
	 */
	protected abstract CLoadAssociation createHwAssociation(String[] classUidsToLoad, IDataHandler dataHandler);
}
