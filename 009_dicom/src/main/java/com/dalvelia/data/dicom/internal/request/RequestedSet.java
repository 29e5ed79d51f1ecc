/*
 * Builds the set of requested application entities from either URL-like request strings or a
 * DicomObject listing referenced series and instances. Items that are already present are left
 * out. After the lightweight queries, getLWResult collects each entity's series lists and records
 * in seriesLocations which entity each series came from. isPriorityLoading, isEmpty and
 * getInstancesToLoad summarize the set from the config and the per-study state.
 */
package com.dalvelia.data.dicom.internal.request;

import com.dalvelia.data.dicom.internal.CompletionCheck;
import com.dalvelia.data.dicom.internal.DicomCfg;
import com.dalvelia.data.util.QueryUtils;
import com.dalvelia.dicom.DataBuilder;
import com.dalvelia.dicom.IRoot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class RequestedSet {

	/**
	 * Keyed by the request prefix up to the end of host:port in the string constructor, and by AET
	 * in the DicomObject constructor.
	 */
	protected Map<String, RequestedAppEntity> reqAppEntities = new HashMap<String, RequestedAppEntity>();	
	
	/**
	 * Filled only by getLWResult; maps a series UID to the entity that returned it.
	 */
	protected Map<String, RequestedAppEntity> seriesLocations = new HashMap<String, RequestedAppEntity>();	
		
	public RequestedSet(Iterable<String> requests, IRoot dataRoot, CompletionCheck compl) {

		Iterator<String> requestItr = requests.iterator();
		while (requestItr.hasNext()) {
			
			String request = requestItr.next();
			int idxFromAetHostPort = request.indexOf("//") + 2;
			int idxToAetHostPort = request.indexOf("/",idxFromAetHostPort);
			if (idxToAetHostPort == -1)
				idxToAetHostPort = request.indexOf("?",idxFromAetHostPort);
			if (idxToAetHostPort == -1)
				idxToAetHostPort = request.indexOf("&",idxFromAetHostPort);
			int idxSepAetHost = request.indexOf("@",idxFromAetHostPort);
			int idxSepHostPort = request.indexOf(":",idxFromAetHostPort);
			String aet = request.substring(idxFromAetHostPort, idxSepAetHost);
			String hst = request.substring(idxSepAetHost+1,idxSepHostPort);
			String prt = request.substring(idxSepHostPort+1,idxToAetHostPort);
			int port = Integer.parseInt(prt);
			
			Map<String, String> commands = QueryUtils.parse(request.substring(idxToAetHostPort+1));
			String key = request.substring(0, idxToAetHostPort);
			String sty = commands.get("sty");
			String ser = commands.get("ser");
			String ins = commands.get("ins");
			String cls = commands.get("cls");
			
			// check, we only create it not yet loaded
			if (compl.isComplete(sty, ser, ins) && DataBuilder.selectLWRek(dataRoot, sty, ser, ins)) {
				
				continue;
			}
						
			RequestedAppEntity reqAppEntity = reqAppEntities.get(key);
			if (reqAppEntity == null) {
				
				// The mode is the text before ://, for example scheme in the example above.
				reqAppEntities.put(key, reqAppEntity = new RequestedAppEntity(aet, hst, port, request.substring(0, idxFromAetHostPort-3)));
			}
			
			reqAppEntity.add(sty, ser, ins, parse(cls));
		}
	}
	
	/**
	 * Rebuilds a single entity from the private connection tags written by
	 * RequestedAppEntity.asDicomObject. It then adds each referenced instance of the study that
	 * dataRoot does not yet contain.
	 */
	public RequestedSet(DicomObject requests, IRoot dataRoot) {
	
		// create dummy requested set
		
		int pGroup = (~0xff & requests.resolveTag(0x00930022, "DALVELIA", false));
		String aet = requests.getString(pGroup | 0x25);
		String hst = requests.getString(pGroup | 0x23);
		int port = requests.getInt(pGroup | 0x24);
		String mod = requests.getString(pGroup | 0x22);
		
		RequestedAppEntity reqAppEntity = new RequestedAppEntity(aet, hst, port, mod);
		reqAppEntities.put(aet, reqAppEntity);
		
		String sty = requests.getString(Tag.StudyInstanceUID);
		
		DicomElement refSerSeq = requests.get(Tag.ReferencedSeriesSequence);
		for (int sr=0;sr < refSerSeq.countItems();sr++) {
			
			DicomObject refSer = refSerSeq.getDicomObject(sr);
			
			String ser = refSer.getString(Tag.SeriesInstanceUID);
			
			DicomElement refInstSeq = refSer.get(Tag.ReferencedInstanceSequence);
			
			int count = refInstSeq.countItems();
			for (int i=0;i<count;i++) {
				
				DicomObject obj = refInstSeq.getDicomObject(i);
				
				String ins = obj.getString(Tag.ReferencedSOPInstanceUID);
				String cls = obj.getString(Tag.ReferencedSOPClassUID);
				
				if (!dataRoot.contains(sty, ser, ins))
					reqAppEntity.add(sty, ser, ins, parse(cls));
			}			
		}
	}
	
	protected RequestedSet() {
		
	}
	
	/**
	 * null stays null, and a value without a comma becomes one untrimmed element. Otherwise tokens
	 * are trimmed, and empty ones are skipped by StringTokenizer, so "a, ,b" gives ["a","b"].
	 */
	private String[] parse(String cls) {
		
		// optional
		if (cls == null)
			return null;
		
		if (cls.indexOf(',') < 0)
			return new String[] {cls}; 
		
		StringTokenizer tok = new StringTokenizer(cls,",", false);
		int cnt = tok.countTokens();
		int i=0;
		String[] clss = new String[cnt];
		while (tok.hasMoreTokens()) {
			
			clss[i] = tok.nextToken().trim();			
			i++;
		}
		
		return clss;
	}
	
	/**
	 * Fast display forces true, and a disabled prioritization forces false. Otherwise the result
	 * is true only if every study loads everything, which includes an empty set.
	 */
	public boolean isPriorityLoading() {		
	
		if (DicomCfg.getInstance().doFastDisplay)
			return true;
		
		if (!DicomCfg.getInstance().doSeriesPrioritization)
			return false;

		Iterator<RequestedAppEntity> itrAE = appEntitiesToLoad();
		while(itrAE.hasNext()) {
			
			RequestedAppEntity reqAE = itrAE.next();
			
			Iterator<RequestedStudy> itrSty = reqAE.studiesToLoad();
			while (itrSty.hasNext()) {
				
				RequestedStudy reqSty = itrSty.next();
				if (!reqSty.isLoadAll())
					return false;
			}
		}
				
		return true;
	}
	
	public Iterator<RequestedAppEntity> appEntitiesToLoad() {
		return reqAppEntities.values().iterator();		
	}
	
	/**
	 * Calls each entity's getLWResult, which blocks until that entity has finished, so this
	 * returns only after all of them. A DataLoadingException from any entity propagates out.
	 */
	public List<List<DicomObject>> getLWResult() {
		
		ArrayList<List<DicomObject>> lws = new ArrayList<List<DicomObject>>();
		
		Iterator<RequestedAppEntity> appEntItr = appEntitiesToLoad();
		while (appEntItr.hasNext()) {
			
			RequestedAppEntity appEnt = appEntItr.next();
			
			Iterator<List<DicomObject>> serItr = appEnt.getLWResult();
			while (serItr.hasNext()) {
			
				List<DicomObject> series = serItr.next();							
				lws.add(series);
				
				// Every instance's series UID is mapped, so an entity later in the iteration with
				// the same series UID overwrites an earlier one.
				for (int i=0;i<series.size();i++)
					seriesLocations.put(series.get(i).getString(Tag.SeriesInstanceUID), appEnt);
			}
		}
		
		return lws;
	}
	
	public Map<String, RequestedAppEntity> getSeriesLocations() {
		return seriesLocations;
	}
		
	/**
	 * True when no entity has a study left; entities without studies don't count.
	 */
	public boolean isEmpty() {
		
		Iterator<RequestedAppEntity> itrAE = appEntitiesToLoad();
		while(itrAE.hasNext()) {
			
			RequestedAppEntity reqAE = itrAE.next();
			
			if (reqAE.studiesToLoad().hasNext())				
				return false;
		}
		
		return true;
	}
	
	/**
	 * Uses the same rule as the per-entity count: any -1 makes the whole result -1.
	 */
	public int getInstancesToLoad() {
	
		int toLoad = 0;
	
		Iterator<RequestedAppEntity> itrAE = appEntitiesToLoad();
		while(itrAE.hasNext()) {
			
			int tL = itrAE.next().getInstancesToLoad();
			if (tL == -1)
				return -1;
			
			toLoad += tL;
		}
		
		return toLoad;
	}	
	
	@Override
	public String toString() {
		
		StringBuilder buf = new StringBuilder();
		
		Iterator<Entry<String, RequestedAppEntity>> itr = reqAppEntities.entrySet().iterator();
		
		while (itr.hasNext()) {
			
			Entry<String, RequestedAppEntity> e = itr.next();
			
			buf.append(e.getKey()); 
			buf.append("\n");
			buf.append(e.getValue());
		}
		
		return buf.toString();
	}
}
