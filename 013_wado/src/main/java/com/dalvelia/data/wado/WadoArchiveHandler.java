/*
 * Loads DICOM instances from WADO archives into a data root, one HTTP request per instance.
 * Requests come either as a list of strings or from a reference dataset, which the second entry
 * point turns into such strings. Each string is rewritten into a WADO URL. It is skipped when the
 * root can already select the instance, and otherwise fetched by a WadoLoader, whose progress
 * thread is stopped with finish on every exit. Loaded instances go through key object selection
 * resolution and the post-pixel step, which sets the reader field that handleLoadPixels later
 * uses. The first location seen for each series is stored on the root at the end.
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

/**
 * Handles requests to WADO archives.
 * 
 * Expects entries of the request iterable to be WADO-LW requests.
 */
public class WadoArchiveHandler implements IDataHandler {
	
	/**
	 * Handles a series of WADO-LW requests.
	 */
	public void handleLoadRequest(Iterable<String> requests, IRoot dataRoot, String backgroundImage, String hpHandlerDirective, String chan, DumpHandler dumpHandler, SubOperationResult sub) {
		// When the caller passes a result, counts are added to it and the final result message is
		// not sent from here; otherwise a local result collects them.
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
		// queryRes is always empty here, so this query result carries no datasets and is sent
		// before any request is made.
		DataHandlerFeedback.sendQRResult(man, queryRes, backgroundImage, hpHandlerDirective, chan);

		WadoLoader wado = new WadoLoader(dataRoot);
		Map<String, WadoLocation> serLoc = new HashMap<String, WadoLocation>();
		
		KeyObjectSelectionResolver kosRes = new KeyObjectSelectionResolver(dataRoot, "noupdate", chan);
		
		// Iterate through all requests to wado
		for (Iterator<String> requestsLWItr = requests.iterator(); requestsLWItr.hasNext(); ) {
			String req = null;
			try {
				req = requestsLWItr.next();
				String orig = req;
				
				if (req.startsWith("spirit-wado://")) {
					req = req.substring("spirit-wado://".length());
				} else if (req.startsWith("wado://")) {
					req = req.substring("wado://".length());
				} else if (req.startsWith("spirit-wado:")) {
					req = req.substring("spirit-wado:".length());
				} else if (req.startsWith("wado:")) {
					req = req.substring("wado:".length());
				}
				
				if (!req.startsWith("http://") && !req.startsWith("https://")) {
					req = "http://" + req; 
				}

				// Short parameter names become WADO names, and fra and calledAet are dropped; e.g.
				// "...?sty=1.2&ser=3.4&ins=5.6&fra=1" becomes
				// "...?studyUID=1.2&seriesUID=3.4&objectUID=5.6".
				req = req.replace("sty=", "studyUID=");
				req = req.replace("ser=", "seriesUID=");
				req = req.replace("ins=", "objectUID=");
				req = this.remove(req, "fra=");
				req = this.remove(req, "calledAet=");

				req += "&contentType=application/dicom";
				req += "&requestType=WADO";
				
				if (req.indexOf('?') < 0) {
					req = req.replaceFirst("&", "?");
				}
				
				// The UIDs are read back from the rewritten URL; serUid also keys the series
				// location map below.
				String styUid = ParseUtils.parseParam(req, "studyUID=", "&");
				String serUid = ParseUtils.parseParam(req, "seriesUID=", "&");
				String insUid = ParseUtils.parseParam(req, "objectUID=", "&"); 

				// When the root can already select this instance, no request is sent, but it still
				// counts as loaded below.
				if (!DataBuilder.selectLWDcm(dataRoot, styUid, serUid, insUid, null)) {
					List<IInstance> loadedInsts = wado.loadData(req, dumpHandler, instancesLoaded, instancesToLoad);
					// mode is the original scheme name, e.g. "spirit-wado", and base is the host
					// and path between "//" and "?", e.g. "host/wado"; together they name this
					// archive for the key object resolver.
					String mode = orig.substring(0, orig.indexOf(":"));
					String base = req.substring(req.indexOf("//") + 2, req.indexOf("?"));

					List<IInstance> notKos = loadedInsts;
					// With the "pureload" directive, resolution is skipped and every loaded
					// instance goes on to the pixel step.
					if (!"pureload".equals(hpHandlerDirective)) {
						notKos = kosRes.resolveInst(loadedInsts, new ResolveAETSelf(mode + "://" + base));
					}
					// The returned reader is kept in the field and passed in again for the next
					// request, so it spans the batch; the instances are selected only when a
					// reader exists.
					ndr = DataLoader.handlePostPixelData(man, null, notKos, ndr, dumpHandler);
					if (ndr != null) {
						DataBuilder.selectLWStudyInst(dataRoot, notKos);
					}
				}
				
				instancesLoaded++;
				ProgressUtils.progressLW(instancesLoaded, instancesToLoad);
				
				if (!serLoc.containsKey(serUid)) {
					serLoc.put(serUid, new WadoLocation(orig.substring(0, orig.indexOf(":")), req.substring(0, req.indexOf("?"))));
				}
			} catch (FileNotFoundException e) {
				System.out.println("{" + man.getSessionId() + "} Wado request failed for: " + req);
			} catch (SocketTimeoutException e) {
				wado.finish();
				System.out.println("{" + man.getSessionId() + "} Wado request timed out for: " + req);
				throw new DataLoadingException(null, "Request timed out", "The request took too long to be finished. The requested instances might not be available " +
						"in the archive yet, as prefetching is still in progress. If this is the case, try again later.\n(" + e.toString() + ")", null, true);
			} catch (UnknownHostException e) {
				wado.finish();
				e.printStackTrace();
				throw new DataLoadingException(null, "Server not found", "The server could not be found. Possible causes are wrong configuration settings, or the " +
						"addressed server is broken. Please contact your system administrator.\n(" + e.toString() + ")", null);
			} catch (ConnectException e) {
				wado.finish();
				e.printStackTrace();
				throw new DataLoadingException(null, "Server not responding", "The server was successfully discovered, however, it did not repond. Maybe the addressed " +
						"service is not responding. Please contact your system administrator.\n(" + e.toString() + ")", null);
			} catch (Throwable th) {
				wado.finish();
				th.printStackTrace();
				throw new DataLoadingException(null, "Connection failed", th.toString() + " - Can not connect to\nWado URL: " + req, null);
			}
		}
		
		// Ends the progress thread's loop, which otherwise keeps reporting.
		wado.finish();
		
		// Locations reach the root only after the loop, so a batch ended by an exception records
		// none.
		dataRoot.addSeriesLocations(serLoc);
		
		subRes.addInstancesLoaded(instancesLoaded);
		kosRes.done(dumpHandler, subRes);		
		if (sub == null) {
			DataHandlerFeedback.sendLWResult(man, dataRoot, backgroundImage, hpHandlerDirective, chan, subRes.getWarning());
		}
		
	} 
	
	/**
	 * Drops the first "tag=value" parameter together with the character before it, up to the next
	 * '&'. For example, remove("a?x=1&fra=2&y=3", "fra=") gives "a?x=1&y=3", and
	 * remove("a?x=1&fra=2", "fra=") gives "a?x=1". Content without the tag comes back unchanged.
	 */
	private String remove(String content, String tag) {
		int sIdx  = content.indexOf(tag);
		if (sIdx < 0) {
			return content;
		}
		
		int eIdx = content.indexOf('&', sIdx + tag.length());
		
		if (eIdx < 0) {
			return content.substring(0, sIdx - 1);
		}
		
		return content.substring(0, sIdx - 1) + content.substring(eIdx);
	}
	
	
	/**
	 * Handles a series of WADO-LW requests, contained in a DICOM dataset.
	 */
	public void handleLoadRequest(DicomObject requests, IRoot dataRoot, String backgroundImage, String hpHandlerDirective, String chan, DumpHandler dumpHandler, SubOperationResult sub) {
		// Looks up the private block of creator "DALVELIA" in group 0x0093 without reserving one.
		// The mask keeps group and block, so elements 0x22 and 0x26 address the protocol and URL
		// that WadoLocation.asDicomObject writes.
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
			
			String base = prot + "://" + url + "&sty=" + sty + "&ser=" + ser + "&ins=";
			
			int count = refInstSeq.countItems();
			for (int i = 0; i < count; i++) {
				DicomObject obj = refInstSeq.getDicomObject(i);
				String ins = obj.getString(Tag.ReferencedSOPInstanceUID);
				
				// Instances the root already contains get no request, so they also stay out of the
				// counts.
				if (!dataRoot.contains(sty, ser, ins)) {
					reqs.add(base + ins);
				}
			}
		}
		
		handleLoadRequest(reqs, dataRoot, backgroundImage, hpHandlerDirective, chan, dumpHandler, sub);
	}

	protected NonDicomReader ndr;
	
	/**
	 * Without a reader from an earlier load, every instance is returned as unhandled. Otherwise
	 * each instance for which the reader yields stream data gets its pixel data handled. Those
	 * without it, including reads that failed with IOException, are returned; if none are left, an
	 * empty list comes back.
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
	
	/**
	 * Storing is not supported here; every call returns a failed response.
	 */
	public JSONObject handleStoreRequest(JSONObject infJ, IDicomConvertible infD, List<DicomObject> dcms) {
		return Rsp.createFailed("Not implemented.");
	}
}
