/*
 * Loads DICOM instances from WADO-RS archives into a data root, one HTTP request per instance,
 * either from request strings or from a reference dataset converted into them. Each string carries
 * the load URL, then the study, series and instance UIDs after the first '&'. Instances the root
 * can already select are skipped; the rest are fetched by a WadoRsLoader whose progress thread is
 * finished on every exit. They are then passed through key object resolution and the post-pixel
 * step that sets the shared reader. At the end, the root receives the first location per series.
 */
package com.dalvelia.data.wado;

import com.dalvelia.data.DataHandlerFeedback;
import com.dalvelia.data.DataLoader;
import com.dalvelia.data.DataLoadingException;
import com.dalvelia.data.DumpHandler;
import com.dalvelia.data.IDataHandler;
import com.dalvelia.data.KeyObjectSelectionResolver;
import com.dalvelia.data.NonDicomReader;
import com.dalvelia.data.ResolveAETSelf;
import com.dalvelia.data.SubOperationResult;
import com.dalvelia.data.util.ParseUtils;
import com.dalvelia.data.util.ProgressUtils;
import com.dalvelia.dicom.DataBuilder;
import com.dalvelia.dicom.DicomStreamData;
import com.dalvelia.dicom.IDicomConvertible;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IRoot;
import com.dalvelia.event.EventManager;
import com.dalvelia.thirdparty.json.Rsp;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles requests to WADO-RS archives.
 * 
 * Expects entries of the request iterable to be WADO-RS requests.
 */
public class WadoRsArchiveHandler implements IDataHandler {
	
	private static final Logger Log = LoggerFactory.getLogger(WadoRsArchiveHandler.class);	

	/**
	 * Handles a series of WADO-RS requests.
	 */
	@Override
	public void handleLoadRequest(Iterable<String> requests, IRoot dataRoot, String backgroundImage, String hpHandlerDirective, String chan, DumpHandler dumpHandler, SubOperationResult sub) {
		Log.info("Wado-rs loading.");

		// A caller's result receives the counts, and then the final message is not sent here.
		SubOperationResult subRes = (sub != null) ? sub : new SubOperationResult();
		
		int instancesToLoad = 0;
		int instancesLoaded = 0;
		
		List<DicomObject> queryRes = new ArrayList<DicomObject>();
		// Count all requests to wado
		for (Iterator<String> requestsQueryItr = requests.iterator(); requestsQueryItr.hasNext(); requestsQueryItr.next()) {
			instancesToLoad++;
		} 

		subRes.addInstancesToLoad(instancesToLoad);
		
		EventManager man = EventManager.getInstance();
		DataHandlerFeedback.sendQRResult(man, queryRes, backgroundImage, hpHandlerDirective, chan);

		WadoRsLoader wado = new WadoRsLoader(dataRoot);
		Map<String, WadoRsLocation> serLoc = new HashMap<String, WadoRsLocation>();
		
		KeyObjectSelectionResolver kosRes = new KeyObjectSelectionResolver(dataRoot, "noupdate", chan);
		
		// Iterate through all requests to wado
		for (Iterator<String> requestsLWItr = requests.iterator(); requestsLWItr.hasNext(); ) {
			String req = null;
			try {
				req = requestsLWItr.next();
				String orig = req;
				
				if (req.startsWith("wado-rs:")) {
					req = req.substring("wado-rs:".length());
				}
				
				// For an entry without '&', indexOf gives -1, so substring throws and the
				// catch-all below ends the batch with "Connection failed".
				String loadUrl = req.substring(0, req.indexOf("&"));
				
				Log.info("Wado-rs loading url: " + loadUrl);
				
				String addInfo = req.substring(loadUrl.length() + 1);
				String styUid = ParseUtils.parseParam(addInfo, "sty=", "&");
				String serUid = ParseUtils.parseParam(addInfo, "ser=", "&");
				String insUid = ParseUtils.parseParam(addInfo, "ins=", "&"); 
 
				// mode is the text before the first ':' of the original, "wado-rs" for prefixed
				// entries; for an unprefixed entry it is the URL scheme, such as "http".
				String mode = orig.substring(0, orig.indexOf(":"));
				String base = loadUrl;

				// An instance the root already selects is not fetched but still counts as loaded.
				if (!DataBuilder.selectLWDcm(dataRoot, styUid, serUid, insUid, null)) {
					List<IInstance> loadedInsts = wado.loadData(loadUrl, dumpHandler, instancesLoaded, instancesToLoad);

					List<IInstance> notKos = loadedInsts;
					if (!"pureload".equals(hpHandlerDirective)) {
						notKos = kosRes.resolveInst(loadedInsts, new ResolveAETSelf(mode + ":" + base));
					}

					// The reader carries over from one request to the next; instances are selected
					// only when it is set.
					ndr = DataLoader.handlePostPixelData(man, null, notKos, ndr, dumpHandler);
					if (ndr != null) {
						DataBuilder.selectLWStudyInst(dataRoot, notKos);
					}
				}
				
				instancesLoaded++;
				ProgressUtils.progressLW(instancesLoaded, instancesToLoad);
				
				if (!serLoc.containsKey(serUid)) {
					// The location stores the service URL in front of the load URL's "/studies/",
					// which the requests built from it extend by each instance's own path.
					serLoc.put(serUid, new WadoRsLocation(mode, loadUrl.replaceFirst("/studies/.*", "")));
				}
			} catch (FileNotFoundException e) {
				// A missing resource is logged and skipped without being counted or given a
				// location.
				System.out.println("{" + man.getSessionId() + "} Wado-rs request failed for: " + req);
			} catch (SocketTimeoutException e) {
				// Any other failure finishes the progress thread and ends the batch with a
				// DataLoadingException; only the timeout passes true as the last argument.
				wado.finish();
				System.out.println("{" + man.getSessionId() + "} Wado-rs request timed out for: " + req);
				throw new DataLoadingException(null, "Request timed out", "The request took too long to be finished. The requested instances might not be available " +
						"in the archive yet, as prefetching is still in progress. If this is the case, try again later.\n(" + e.toString() + ")", null, true);
			} catch (UnknownHostException e) {
				wado.finish();
				e.printStackTrace();
				throw new DataLoadingException(null, "Wado-rs server not found", "The server could not be found. Possible causes are wrong configuration settings, or the " +
						"addressed server is broken. Please contact your system administrator.\n(" + e.toString() + ")", null);
			} catch (ConnectException e) {
				wado.finish();
				e.printStackTrace();
				throw new DataLoadingException(null, "Wado-rs server not responding", "The server was successfully discovered, however, it did not repond. Maybe the addressed " +
						"service is not responding. Please contact your system administrator.\n(" + e.toString() + ")", null);
			} catch (Throwable th) {
				wado.finish();
				th.printStackTrace();
				throw new DataLoadingException(null, "Connection failed", th.toString() + " - Can not connect to\nWado-rs URL: " + req, null);
			}
		}
		
		wado.finish();
		
		// Locations are stored only when the loop completes.
		dataRoot.addSeriesLocations(serLoc);
		
		subRes.addInstancesLoaded(instancesLoaded);
		kosRes.done(dumpHandler, subRes);		
		if (sub == null) {
			DataHandlerFeedback.sendLWResult(man, dataRoot, backgroundImage, hpHandlerDirective, chan, subRes.getWarning());
		}		
	}
	
	/**
	 * Handles a series of requests, contained in a DICOM dataset.
	 */
	public void handleLoadRequest(DicomObject requests, IRoot dataRoot, String backgroundImage, String hpHandlerDirective, String chan, DumpHandler dumpHandler, SubOperationResult sub) {
		// Reads protocol and URL from the "DALVELIA" private block of group 0x0093 without
		// reserving it; the mask keeps group and block for elements 0x22 and 0x26.
		int pGroup = requests.resolveTag(0x00930022, "DALVELIA", false) & 0xffffff00;
		
		String prot = requests.getString(pGroup | 0x22);
		String url  = requests.getString(pGroup | 0x26);
		
		String sty = requests.getString(Tag.StudyInstanceUID);
		
		List<String> reqs = new ArrayList<String>();
		
		DicomElement refSerSeq = requests.get(Tag.ReferencedSeriesSequence);
		for (int sr = 0; sr < refSerSeq.countItems(); sr++) {
			DicomObject refSer = refSerSeq.getDicomObject(sr);
			
			String ser = refSer.getString(Tag.SeriesInstanceUID);
			
			DicomElement refInstSeq = refSer.get(Tag.ReferencedInstanceSequence);
			
			String base = prot + ":" + url + "/studies/" + sty + "/series/" + ser + "/instances/";
			
			int count = refInstSeq.countItems();
			for (int i = 0; i < count; i++) {
				DicomObject obj = refInstSeq.getDicomObject(i);
				String ins = obj.getString(Tag.ReferencedSOPInstanceUID);
				
				if (!dataRoot.contains(sty, ser, ins)) {
					// The UID trailer after the first '&' lets the list handler read the UIDs
					// without parsing the path.
					reqs.add(base + ins + "&sty=" + sty + "&ser=" + ser + "&ins=" + ins);
				}
			}
		}
		
		handleLoadRequest(reqs, dataRoot, backgroundImage, hpHandlerDirective, chan, dumpHandler, sub);
	}

	protected NonDicomReader ndr;
	
	/**
	 * Returns every instance when no reader is set. Otherwise the instances whose stream data is
	 * missing or failed to read are returned, or an empty list.
	 */
	public List<IInstance> handleLoadPixels(EventManager man, List<IInstance> requestedInstances, DumpHandler dumpHandler) {
		if (ndr == null) {
			return requestedInstances;
		}

		List<IInstance> notApplicable = null;
		
		IInstance inst;
		for (int i = 0; i < requestedInstances.size(); i++) {
			inst = requestedInstances.get(i);
			
			DicomStreamData dsd = null;
			try {
				dsd = ndr.getDicomStreamData(inst);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (dsd != null) {
				DataLoader.handlePixelData(EventManager.getInstance(), inst.getSeries(), inst.getDicomObject(), dsd);
			} else {
				if (notApplicable == null) {
					notApplicable = new ArrayList<IInstance>();
				}
				notApplicable.add(inst);
			}
		}
		
		return notApplicable == null ? Collections.<IInstance>emptyList() : notApplicable;
	}

	@Override
	public JSONObject handleStoreRequest(JSONObject infJ, IDicomConvertible infD, List<DicomObject> dcms) {
		return Rsp.createFailed("Not implemented.");
	}
}
