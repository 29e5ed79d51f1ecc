/*
 * Loads DICOM studies from archive application entities into an IRoot tree, and sends DICOM
 * objects to a remote archive. A load request becomes a RequestedSet, and handleLoad picks the
 * priority path or the regular path. Both paths query first, report the query result, then reach
 * the core handleLoadRequest. The core method runs one MetaLoader per application entity, filters
 * through IOCM, resolves references, merges the results into the root and post-processes them. On
 * the priority path, a synchronous event asks the channel's hanging protocol handler which series
 * to load first; that path can hand a DataUpdater to the loader for incremental display. The
 * fields compl, ndr and ser carry state across calls, and subclasses supply the query handler, the
 * loaders and the C-GET flag.
 */
package com.dalvelia.data.dicom;

import com.dalvelia.data.DataHandlerFeedback;
import com.dalvelia.data.DataLoader;
import com.dalvelia.data.DbgData;
import com.dalvelia.data.DumpHandler;
import com.dalvelia.data.IDataHandler;
import com.dalvelia.data.NonDicomReader;
import com.dalvelia.data.SubOperationResult;
import com.dalvelia.data.dicom.internal.CFindHandler;
import com.dalvelia.data.dicom.internal.CompletionCheck;
import com.dalvelia.data.dicom.internal.DicomCfg;
import com.dalvelia.data.dicom.internal.ReferencingResolverDicom;
import com.dalvelia.data.dicom.internal.RequestSerializer;
import com.dalvelia.data.dicom.internal.handata.IDataUpdater;
import com.dalvelia.data.dicom.internal.iocm.IOCMDicomKosLoader;
import com.dalvelia.data.dicom.internal.loader.MetaLoader;
import com.dalvelia.data.dicom.internal.loader.PixelLoader;
import com.dalvelia.data.dicom.internal.request.RequestedAppEntity;
import com.dalvelia.data.dicom.internal.request.RequestedLeaf;
import com.dalvelia.data.dicom.internal.request.RequestedSet;
import com.dalvelia.data.dicom.internal.request.RequestedStudy;
import com.dalvelia.data.dicom.internal.request.RequestedSubSet;
import com.dalvelia.data.dicom.internal.requesthandler.IQueryRequestHandler;
import com.dalvelia.data.dicom.internal.storing.DataStoring;
import com.dalvelia.data.iocm.IOCMHandler;
import com.dalvelia.data.util.StoreUtils;
import com.dalvelia.dicom.DataBuilder;
import com.dalvelia.dicom.DicomStreamData;
import com.dalvelia.dicom.IDicomConvertible;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.IStudy;
import com.dalvelia.dicom.sopclasshandler.SOPClassHandlerFactory;
import com.dalvelia.dicom.util.DcmSorting;
import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;
import com.dalvelia.thirdparty.json.Rsp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.json.JSONObject;

public abstract class DicomArchiveHandler implements IDataHandler {

	/**
	 * Event ids are looked up once at class load; handleLoadPriority sends the "latest" event when
	 * fast display is on, otherwise the "priority" event.
	 */
	protected static final int eventResolvePriority = EventManager.getEventId("resolvePriority");
	protected static final int eventResolveLatest = EventManager.getEventId("resolveLatest");

	/**
	 * Priority loading drops selected series whose modality is in ignoreModalities. Any queried
	 * leaf with a notoptModalities modality disables the priority optimisation. Any selected pixel
	 * series with a nofastModalities modality disables the incremental DataUpdater.
	 */
	public static final Set<String> ignoreModalities = new HashSet<>();
	public static final Set<String> notoptModalities = new HashSet<>();
	public static final Set<String> nofastModalities = new HashSet<>();
	static {
		ignoreModalities.add("RTDOSE");
		ignoreModalities.add("RTSTRUCT");
		ignoreModalities.add("RTPLAN");
		notoptModalities.add("EEG");
		notoptModalities.add("PSG");
		notoptModalities.add("ECG");
		notoptModalities.add("EKG");
		nofastModalities.add("MR");
		nofastModalities.add("NM");
	}

	/**
	 * With sub null, requests go through the shared serializer: check before the first pass,
	 * delayed after each pass, and the loop repeats while delayed still yields requests. With sub
	 * set, exactly one pass runs.
	 */
	public void handleLoadRequest(Iterable<String> requests, IRoot dataRoot, String backgroundImage, String hpHandlerDirective, String chan, DumpHandler dumpHandler, SubOperationResult sub) {
		try {
			if (sub == null)
				requests = ser.check(requests);
			// Nothing left after the check means no RequestedSet is built at all.
			if(!requests.iterator().hasNext())
				return;
			do {
				RequestedSet requestedSet = new RequestedSet(requests, dataRoot, compl);
				try {
					handleLoad(requestedSet, dataRoot, backgroundImage, hpHandlerDirective, chan, dumpHandler, sub);
				} finally {
					// Being in finally, delayed runs even when handleLoad throws, before the catch
					// below replaces the serializer and rethrows.
					if (sub == null)
						requests = ser.delayed(requests);
				}
			} while (sub == null && requests.iterator().hasNext());
		} catch (Throwable th) {
			// reset the serializer after a failure
			ser = new RequestSerializer();
			throw th;
		}
	}

	/**
	 * Single pass with no serializer and no completion check, unlike the Iterable overload.
	 */
	public void handleLoadRequest(DicomObject requests, IRoot dataRoot, String backgroundImage, String hpHandlerDirective, String chan, DumpHandler dumpHandler, SubOperationResult sub) {
		RequestedSet requestedSet = new RequestedSet(requests, dataRoot);
		handleLoad(requestedSet, dataRoot, backgroundImage, hpHandlerDirective, chan, dumpHandler, sub);
	}

	protected void handleLoad(RequestedSet requestedSet, IRoot dataRoot, String backgroundImage, String hpHandlerDirective, String chan, DumpHandler dumpHandler, SubOperationResult sub) {
		// The RequestedSet decides the path; both paths end in the same core loader.
		if (requestedSet.isPriorityLoading())
			handleLoadPriority(requestedSet, dataRoot, backgroundImage, hpHandlerDirective, chan, dumpHandler, sub);
		else
			handleLoadRegular(requestedSet, dataRoot, backgroundImage, hpHandlerDirective, chan, dumpHandler, sub);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void handleLoadPriority(RequestedSet requestedSet, IRoot dataRoot, String backgroundImage, String hpHandlerDirective, String chan, DumpHandler dumpHandler, SubOperationResult sub) {

		// reqSeriesCount counts only non-referencing leaves, and notOptimize latches true once any
		// leaf has a notopt modality.
		int reqSeriesCount = 0;
		boolean notOptimize = false;
		List<DicomObject> queryRes = new ArrayList<>();

		Iterator<RequestedAppEntity> reqAEItr = requestedSet.appEntitiesToLoad();
		while(reqAEItr.hasNext()) {
			RequestedAppEntity reqAE = reqAEItr.next();
			// The series preview query fills queryRes and runs before this entity's leaves are
			// read; each leaf is then merged and selected as lightweight data one at a time.
			new CFindHandler().querySeriesPreview(reqAE, queryRes);

			Iterator<RequestedStudy> styItr = reqAE.studiesToLoad();
			while(styItr.hasNext()) {
				RequestedStudy sty = styItr.next();
				Iterator<RequestedLeaf> leafItr = sty.leafs();
				while(leafItr.hasNext()) {
					DicomObject dcm = leafItr.next().getQueryResult();
					List<DicomObject> dcms = Collections.singletonList(dcm);
					DataBuilder.mergeLWStudyDcm(dataRoot, dcms);
					DataBuilder.selectLWSer(dataRoot, dcms);
					if (! DcmSorting.isReferencingModality(dcm))
						reqSeriesCount ++;
					if (notoptModalities.contains(dcm.getString(Tag.Modality)))
						notOptimize |= true;
				}
			}
		}

		EventManager man = EventManager.getInstance();
		DataHandlerFeedback.sendQRResult(man, queryRes, backgroundImage, hpHandlerDirective, chan);

		// Example: one non-referencing series with fast display off gives reqSeriesCount 1, so
		// everything loads in one regular pass using the queryRes already gathered.
		if (notOptimize || // no optimization possible
				(reqSeriesCount <= 1 && ! DicomCfg.getInstance().doFastDisplay)) // no priority cget possible
		{
			handleLoadRequest(requestedSet, dataRoot, backgroundImage, hpHandlerDirective, chan, dumpHandler, sub, queryRes, null, null);
			return;
		}

		IEvent prio  = (DicomCfg.getInstance().doFastDisplay) ?
				(man.createEvent(eventResolveLatest)) :
				(man.createEvent(eventResolvePriority));
		prio.setPayload(dataRoot);
		prio.setDestination(null, "ch."+chan+".hp.handler");
		// Synchronous, so the series list under "hphandler" is available before any pixel load
		// starts.
		IResultInfo res = prio.sendSync();
		List<ISeries> sers = (List)res.get("hphandler");
		if (sers.isEmpty()) {
			// no series selected
			handleLoadRequest(requestedSet, dataRoot, backgroundImage, hpHandlerDirective, chan, dumpHandler, sub, queryRes, null, null);
			return;
		}

		// Reusing the caller's sub makes warnings accumulate there. The single resolver spans all
		// the partial loads below and is finished once by done at the end.
		SubOperationResult subRes = (sub != null) ? sub : new SubOperationResult();
		ReferencingResolverDicom ref = new ReferencingResolverDicom(dataRoot, "noupdate", chan);

		// handle selected series: check for modality
		for(int i=0; i<sers.size(); i++) {
			if (ignoreModalities.contains(sers.get(i).getDicomObject().getString(Tag.Modality))) {
				// Stepping i back re-examines the element that shifted into slot i, so consecutive
				// ignored series are all removed; sers itself is changed and later passed on for
				// display.
				sers.remove(i); i--;
			}
		}

		// handle selected series: prioritize referencing modalities
		List<ISeries> refSers = new ArrayList<>();
		List<ISeries> pixSers = new ArrayList<>();
		for(int i=0; i<sers.size(); i++) {
			DicomObject dcm = sers.get(i).getDicomObject();
			// Referencing and prefetch series are loaded ahead of pixel series so their data is
			// present when the pixel series arrive.
			if (DcmSorting.isReferencingModality(dcm) || DcmSorting.isPrefetchModality(dcm))
				refSers.add(sers.get(i));
			else
				pixSers.add(sers.get(i));
		}
		// With no pixel series left, the referencing ones go through the pixel path instead and
		// the separate referencing pass is skipped.
		if (pixSers.isEmpty()) {
			pixSers = refSers;
			refSers = Collections.emptyList();
		}

		// handle selected series: check for modality
		boolean doFast = true;
		for(int i=0; i<pixSers.size(); i++) {
			// doFast stays true only if no pixel series has a nofast modality; an empty list
			// leaves it true.
			doFast &= (! nofastModalities.contains(pixSers.get(i).getDicomObject().getString(Tag.Modality)));
		}

		if (! refSers.isEmpty()) {
			RequestedSubSet prioSet = new RequestedSubSet(requestedSet);
			for(int i=0; i<refSers.size(); i++)
				prioSet.select(refSers.get(i).getDicomObject().getString(Tag.StudyInstanceUID), refSers.get(i).getDicomObject().getString(Tag.SeriesInstanceUID));
			// The "nodisplay" directive and null updater keep this pass from producing display
			// events.
			handleLoadRequest(prioSet, dataRoot, "nodisplay", chan, dumpHandler, ref, queryRes, null);
		}

		// Without an updater, display is reported once after the pixel pass; with one, the updater
		// sends display events while instances arrive.
		DataUpdater updater = (doFast && DicomCfg.getInstance().doFastDisplay) ? (new DataUpdater(this, requestedSet, dataRoot, man, chan, backgroundImage, sers, ref, dumpHandler)) : null;

		RequestedSubSet prioSet = new RequestedSubSet(requestedSet);
		for(int i=0; i<pixSers.size(); i++)
			prioSet.select(pixSers.get(i).getDicomObject().getString(Tag.StudyInstanceUID), pixSers.get(i).getDicomObject().getString(Tag.SeriesInstanceUID));

		handleLoadRequest(prioSet, dataRoot, hpHandlerDirective, chan, dumpHandler, ref, queryRes, updater);
		if (updater == null)
			DataHandlerFeedback.sendLWResult(man, dataRoot, backgroundImage, "display", chan, subRes.getWarning(), sers, false, -1);

		// The loop ends only when requestedSet reports empty, loading the latest remaining series
		// per pass and sending a progress result after each.
		while (! requestedSet.isEmpty()) {
			RequestedSubSet latestSet = new RequestedSubSet(requestedSet);
			latestSet.selectLatestSeries();
			handleLoadRequest(latestSet, dataRoot, "progress", chan, dumpHandler, ref, queryRes, null);
			DbgData.sendLW(dataRoot, "Progress - OTHER");
			DataHandlerFeedback.sendLWResult(man, dataRoot, backgroundImage, "progress", chan, subRes.getWarning(), null, true, -1);
		}

		// After all passes, done finishes reference resolution and the last progress result is
		// sent with its flag false instead of true.
		ref.done(dumpHandler, subRes);
		DbgData.sendLW(dataRoot, "Progress - LAST");
		DataHandlerFeedback.sendLWResult(man, dataRoot, backgroundImage, "progress", chan, subRes.getWarning(), null, false, -1);
	}

	protected void handleLoadRegular(RequestedSet requestedSet, IRoot dataRoot, String backgroundImage, String hpHandlerDirective, String chan, DumpHandler dumpHandler, SubOperationResult sub) {

		// The subclass's request handler queries SOP classes per entity, and the whole set loads
		// in one pass.
		List<DicomObject> queryRes = new ArrayList<>();

		Iterator<RequestedAppEntity> reqAEItr = requestedSet.appEntitiesToLoad();
		while(reqAEItr.hasNext()) {
			RequestedAppEntity reqAE = reqAEItr.next();
			createRequestHandler(reqAE, hpHandlerDirective).querySOPClasses(reqAE, queryRes);
		}

		EventManager man = EventManager.getInstance();
		DataHandlerFeedback.sendQRResult(man, queryRes, backgroundImage, hpHandlerDirective, chan);

		handleLoadRequest(requestedSet, dataRoot, backgroundImage, hpHandlerDirective, chan, dumpHandler, sub, queryRes, null, null);
	}

	protected void handleLoadRequest(RequestedSet requestedSet, IRoot dataRoot, String backgroundImage, String hpHandlerDirective, String chan, DumpHandler dumpHandler, SubOperationResult sub, List<DicomObject> queryRes, List<ISeries> prev, IDataUpdater upd) {

		// This wrapper owns its resolver. The final result is sent only for a top-level call (sub
		// null) without an updater, because an updater reports display itself.
		SubOperationResult subRes = (sub != null) ? sub : new SubOperationResult();
		ReferencingResolverDicom ref = new ReferencingResolverDicom(dataRoot, "noupdate", chan);

		handleLoadRequest(requestedSet, dataRoot, hpHandlerDirective, chan, dumpHandler, ref, queryRes, upd);

		ref.done(dumpHandler, subRes);
		if (sub == null && upd == null)
			DataHandlerFeedback.sendLWResult(EventManager.getInstance(), dataRoot, backgroundImage, hpHandlerDirective, chan, subRes.getWarning(), prev);
	}

	protected void handleLoadRequest(RequestedSet requestedSet, IRoot dataRoot, String hpHandlerDirective, String chan, DumpHandler dumpHandler, ReferencingResolverDicom ref, List<DicomObject> queryRes, IDataUpdater upd) {

		// A count of -1 means unknown, and it is then summed from the query results; two results
		// with 10 and 5 study-related instances give 15.
		int instancesToLoad = requestedSet.getInstancesToLoad();
		if (instancesToLoad == -1) {
			instancesToLoad = 0;
			for(int i=0; i<queryRes.size(); i++)
				instancesToLoad += queryRes.get(i).getInt(Tag.NumberOfStudyRelatedInstances);
		}
		if (upd != null)
			upd.setInstancesToLoad(instancesToLoad);

		// A full load is done when no storeLwAET is configured, or when the directive is
		// "fulldata" or "pureload".
		boolean doFullLoad = (DicomCfg.getInstance().storeLwAET == null) ||
				"fulldata".equals(hpHandlerDirective) ||
				"pureload".equals(hpHandlerDirective);

		boolean loadPerformed = false;
		Iterator<RequestedAppEntity> reqMetaAppEntItr = requestedSet.appEntitiesToLoad();
		while(reqMetaAppEntItr.hasNext()) {

			RequestedAppEntity reqMetaAE = reqMetaAppEntItr.next();

			String[] classIds = reqMetaAE.getClassIdsToLoad();
			List<String> unsupported = DataBuilder.checkSOPClasses(classIds);

			if (unsupported != null) {
				// If unsupported instances were found and added as placeholders, this entity is
				// skipped: it is neither loaded nor marked completed. Otherwise loading goes
				// ahead.
				boolean handled = handleUnsupportedSOPClassError(dataRoot, reqMetaAE, unsupported);
				if (handled)
					continue;
			}

			MetaLoader cget = createMetaLoader(classIds, instancesToLoad, doFullLoad, upd, chan);
			cget.loadData(reqMetaAE);
			// Marks the entity in the shared CompletionCheck, the same one handed to RequestedSets
			// built from string requests.
			compl.setCompleted(reqMetaAE);
			loadPerformed = true;
		}

		// When no entity was loaded, an empty list lets the later steps run over nothing.
		List<List<DicomObject>> lwRes = (loadPerformed) ?
				(requestedSet.getLWResult()) :
				(new ArrayList<List<DicomObject>>());

		IOCMHandler iocmHan = (IOCMHandler)dataRoot.getMetaInfo().get("iocm");
		if (iocmHan != null)
			iocmHan.filter(lwRes, new IOCMDicomKosLoader(requestedSet, doCGet()));

		// The updater's final update is sent before references are resolved and the results merged
		// below.
		if (upd != null)
			upd.done();

		// "pureload" skips reference resolution entirely.
		if (! "pureload".equals(hpHandlerDirective))
			ref.resolve(requestedSet, lwRes);

		dataRoot.addSeriesLocations(requestedSet.getSeriesLocations());

		// sync post processing
		for(int i=0; i<lwRes.size(); i++) {
			List<DicomObject> dcms = lwRes.get(i);
			DataBuilder.mergeLWStudyDcm(dataRoot, dcms);
			// ndr is reassigned on every call; handleLoadPixels reads the same field later.
			ndr = DataLoader.handlePostPixelData(EventManager.getInstance(), this, dataRoot, dcms, ndr, dumpHandler);
			DataBuilder.selectLWDcm(dataRoot, dcms, null);
		}
	}

	public JSONObject handleStoreRequest(JSONObject infJ, IDicomConvertible wci, List<DicomObject> dcms) {

		// Parameters come from the JSON or, failing that, from the convertible's DICOM object via
		// the same tag keys.
		DicomObject fakeInf = (wci != null) ? wci.asDicomObject() : null;

		String hst              = null;
		String aet              = null;
		int    prt              = -1;

		String url              = null;

		hst = StoreUtils.resolveS(infJ, "host", fakeInf, 0x00930023);
		aet = StoreUtils.resolveS(infJ, "aet", fakeInf, 0x00930025);
		prt = StoreUtils.resolveI(infJ, "port", fakeInf, 0x00930024);

		url = StoreUtils.resolveS(infJ, "url", null, 0x00930023);

		if (url != null) {
			String aetHostPort = url.substring(url.indexOf("://")+3);
			int sep1 = aetHostPort.indexOf("@");
			int sep2 = aetHostPort.lastIndexOf(":");
			aet = aetHostPort.substring(0, sep1);
			hst = aetHostPort.substring(sep1+1, sep2);
			prt = Integer.parseInt(aetHostPort.substring(sep2+1));
		}

		// Returns a failed response without contacting any archive when a parameter is still
		// missing.
		if (hst == null || aet == null || prt == -1)
			return Rsp.createFailed("Missing parameter: host="+hst+" port="+prt+" aet="+aet);

		DataStoring ds = new DataStoring();
		return ds.storeData(hst, prt, aet, dcms);
	}

	/**
	 * Receives loaded instance batches during the pixel pass and throttles display events. The
	 * first batch sends a display result; after that, the first update goes out on the 25th batch
	 * and then every 25 batches. done sends a final update while the counter is positive.
	 */
	protected class DataUpdater implements IDataUpdater {

		protected static final int UpdateIntervall = 24;

		protected RequestedSet requestedSet;
		protected IRoot dataRoot;
		protected IDataHandler dataHandler;
		protected EventManager man;
		protected String chan;
		protected String backgroundImage;
		protected List<ISeries> sers;
		protected ReferencingResolverDicom ref;
		protected DumpHandler dumpHandler;

		protected int instancesToLoad;

		public DataUpdater(IDataHandler dataHandler, RequestedSet requestedSet, IRoot dataRoot, EventManager man, String chan, String backgroundImage, List<ISeries> sers, ReferencingResolverDicom ref, DumpHandler dumpHandler) {
			this.requestedSet = requestedSet;
			this.dataHandler = dataHandler;
			this.dataRoot = dataRoot;
			this.man = man;
			this.chan = chan;
			this.backgroundImage = backgroundImage;
			this.sers = sers;
			this.ref = ref;
			this.dumpHandler = dumpHandler;
		}

		public void setInstancesToLoad(int instancesToLoad) {
			this.instancesToLoad = instancesToLoad;
		}
		protected boolean firstImage = true;
		protected int updCounter = UpdateIntervall;
		public void instancesLoaded(List<DicomObject> dcms, RequestedAppEntity reqAppEnt) {
			try {
				// Stores the source entity as the series location, the kind of location
				// handleLoadPixels groups by.
				this.dataRoot.addSeriesLocation(dcms.get(0).getString(Tag.SeriesInstanceUID), reqAppEnt);
				IStudy sty = DataBuilder.mergeLWStudyDcm(dataRoot, dcms);
				ndr = DataLoader.handlePostPixelData(this.man, this.dataHandler, this.dataRoot, dcms, ndr, dumpHandler);
				DataBuilder.selectLWDcm(dataRoot, dcms, null);
				// The resolver may hold back the whole batch; an empty result sends no display
				// event.
				dcms = ref.resolve(reqAppEnt, dcms, Collections.singletonList(dcms));
				if (dcms.isEmpty())
					return;
				// Example: a first series with 30 instances and instancesToLoad 120 gives toLoad
				// 120.
				int toLoad = Math.max(sty.getSeries().next().size(), instancesToLoad);
				if (firstImage) {
					DbgData.sendLW(dataRoot, "Display - first");
					DataHandlerFeedback.sendLWResult(man, dataRoot, backgroundImage, "display", chan, null, sers, true, toLoad);
					firstImage = false;
					updCounter--;
				} else if (updCounter <= 0) {
					DbgData.sendLW(dataRoot, "Display - update");
					DataHandlerFeedback.sendLWUpdate(man, dataRoot, backgroundImage, "display", chan, null, sers, true);
					updCounter = UpdateIntervall;
				} else {
					DbgData.received(dataRoot);
					updCounter--;
				}
			} catch(java.lang.Throwable th) {
				// Errors are printed and swallowed, so one failing batch does not stop the loader
				// that calls this.
				th.printStackTrace();
			}
		}
		public void done() {
			if (updCounter > 0) {
				DbgData.sendLW(dataRoot, "Display - final");
				DataHandlerFeedback.sendLWUpdate(man, dataRoot, backgroundImage, "display", chan, null, sers, false);
			}
		}
	}

	/**
	 * Each instance is first offered to the non-DICOM reader. Otherwise it is grouped by its
	 * series' RequestedAppEntity, and one PixelLoader runs per entity. Instances with any other
	 * location are returned unloaded.
	 */
	public List<IInstance> handleLoadPixels(EventManager man, List<IInstance> requestedInstances, DumpHandler dumpHandler) {

		Map<RequestedAppEntity,List<IInstance>> locationGrouping = new HashMap<>();
		List<IInstance> notApplicable = new ArrayList<>();

		reqPixel: for(int i=0; i<requestedInstances.size(); i++) {
			IInstance requestedInstance = requestedInstances.get(i);

			if (ndr != null) {
				try {
					DicomStreamData dsd = ndr.getDicomStreamData(requestedInstance);
					if (dsd != null) {
						DataLoader.handlePixelData(EventManager.getInstance(), requestedInstance.getSeries(), requestedInstance.getDicomObject(), dsd);
						continue reqPixel;
					}
				} catch(IOException e) { e.printStackTrace(); }
			}

			Object location = requestedInstance.getSeries().getSeriesLocation();
			if (location instanceof RequestedAppEntity) {
				RequestedAppEntity appEnt = (RequestedAppEntity)location;
				List<IInstance> instancesPerAppEnt = locationGrouping.get(appEnt);
				if (instancesPerAppEnt == null)
					locationGrouping.put(appEnt, instancesPerAppEnt = new LinkedList<>());
				instancesPerAppEnt.add(requestedInstance);
			} else {
				// no location or location of another type
				notApplicable.add(requestedInstance);
			}
		}

		Iterator<Map.Entry<RequestedAppEntity,List<IInstance>>> locItr = locationGrouping.entrySet().iterator();
		while(locItr.hasNext()) {
			Map.Entry<RequestedAppEntity,List<IInstance>> entry = locItr.next();
			RequestedAppEntity appEnt = entry.getKey();
			List<IInstance> instances = entry.getValue();
			// A group is created on its first add, so get(0) exists; the loader uses the study of
			// that first instance for the whole group.
			PixelLoader cget = createPixelLoader(appEnt.getClassIdsToLoad(), instances.get(0).getSeries().getStudy(), dumpHandler);
			cget.loadData(man, appEnt, instances);
		}

		return notApplicable;
	}

	// internal

	protected boolean handleUnsupportedSOPClassError(IRoot dataRoot, RequestedAppEntity reqMetaAE, List<String> unsupported) {

		// For requested series of this entity, queries instances and adds each one whose SOP class
		// and transfer syntax the handler factory rejects as a lightweight placeholder. Returns
		// true if any was found.
		boolean found = false;

		Iterator<RequestedStudy> itrSty = reqMetaAE.studiesToLoad();
		while(itrSty.hasNext()) {

			RequestedStudy reqSty = itrSty.next();
			String styUid = reqSty.getStudyInstanceUid();
			List<DicomObject> qrySers = reqSty.getSerQueryResult();
			// Runs the preview query when no series result is cached, then reads the result again
			// from the study.
			if (qrySers == null) {
				new CFindHandler().querySeriesPreview(reqMetaAE, new ArrayList<>());
			}
			qrySers = reqSty.getSerQueryResult();

			for(int s=0; s<qrySers.size(); s++) {

				DicomObject serObj = qrySers.get(s);
				String serUid = serObj.getString(Tag.SeriesInstanceUID);
				// Series present in the preview but not requested are skipped.
				if (reqSty.containsRequest(serUid, null) == false)
					continue;

				List<DicomObject> insts = new CFindHandler().querySOPClasses(reqMetaAE, styUid, serUid, null);
				for(int i=0; i<insts.size(); i++) {

					DicomObject insObj = insts.get(i);
					String insUid = insObj.getString(Tag.SOPInstanceUID);
					String clsUid = insObj.getString(Tag.SOPClassUID);

					String tsUid = insObj.getString(Tag.TransferSyntaxUID);
					if (SOPClassHandlerFactory.getInstance().isSupportedSOPClass(clsUid, tsUid) == false) {
						found |= true;

						// Copying the series attributes first and the instance attributes second
						// lets instance values win for any tag both carry.
						DicomObject dcm = new BasicDicomObject();
						serObj.copyTo(dcm);
						insObj.copyTo(dcm);
						DataBuilder.mergeLWStudyInst(dataRoot, DataBuilder.createIInstance(dcm));
						DataBuilder.selectLWRek(dataRoot, styUid, serUid, insUid);
					}
				}
			}
		}

		return found;
	}

	// abstract

	public abstract IQueryRequestHandler createRequestHandler(RequestedAppEntity reqAE, String hpHandlerDirective);

	/**
	 * Factories the subclass supplies for metadata and pixel retrieval; both loaders are created
	 * once per application entity per call.
	 */
	public abstract MetaLoader createMetaLoader(String[] classIds, int instancesToLoad, boolean doFullLoad, IDataUpdater upd, String chan);
	public abstract PixelLoader createPixelLoader(String[] classIds, IStudy study, DumpHandler dumpHandler);

	/**
	 * Passed to the IOCM KOS loader during filtering.
	 */
	public abstract boolean doCGet();

	// internal

	protected CompletionCheck compl = new CompletionCheck();
	/**
	 * Set from post-processing results and consulted first by handleLoadPixels; null disables that
	 * shortcut.
	 */
	protected NonDicomReader ndr;
	/**
	 * Shared across string-request loads, and replaced by a new instance after any failure.
	 */
	protected RequestSerializer ser = new RequestSerializer();
}
