/*
 * Holds, for the whole page, what key object (KO) instances say about which instances and series
 * to hide. processInstance reads one key object and records it as seen. Depending on the mode and
 * its code value, it then adds referenced instance UIDs to the hidden set and counts hidden
 * instances per series. filter rewrites a QIDO JSON reply: series lose their hidden counts or
 * vanish, and instance rows whose UID is hidden are dropped.
 */
package com.dalvelia.web.app.dcm.client.query.qido;

import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.dalvelia.web.lib.shared.client.dcm.Tag;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IOCMCache{
	/**
	 * The single shared instance that IOCMFilter reads and updates.
	 */
	protected static IOCMCache instance=new IOCMCache();
	public static IOCMCache getInstance(){
		return instance;
	}
	
	/**
	 * Maps a series UID to the instance count recorded for it; read by isSeriesProcessed.
	 */
	protected Map<String, Integer> processedSeries=new HashMap<String, Integer>();
	/**
	 * Keyed by instance UID; only presence matters, and the value is the UID itself.
	 */
	protected Map<String, Object> processedInstances=new HashMap<String, Object>();
	
	//map of series with series uid and the number of instances to hide
	protected Map<String, IgnoreSeries> ignoredSeries=new HashMap<String, IgnoreSeries>();
	protected Set<String> ignoredInstances=new HashSet<String>();
	
	protected static class IgnoreSeries{
		public int ignoreCnt;
	}
	
	/**
	 * A series counts as processed only if it is in processedSeries and its instance-count tag
	 * equals the stored count; a missing count (MIN_VALUE) or a changed count means it is looked
	 * at again.
	 */
	public boolean isSeriesProcessed(JSONObject ser){
		String serUid=Tag.getString(ser, "0020000E");
		Integer nrOfInsts=processedSeries.get(serUid);
		if(nrOfInsts==null)
			return false;
		
		int serCntInsts=Tag.getInt(ser, "00201209");
		if(serCntInsts==Integer.MIN_VALUE)
			return false;
		
		if(serCntInsts==nrOfInsts.intValue())
			return true;
		
		return false;
	}
	
	public boolean isInstanceProcessed(JSONObject ins){
		String insUid=Tag.getString(ins, "00080018");
		Object check=processedInstances.get(insUid);
		if(check==null)
			return false;
		
		return true;
	}
	
	/**
	 * Callers check isInstanceProcessed first, because calling this twice for one object would
	 * count it twice in ignoreCnt.
	 */
	public void processInstance(JSONObject kos,String mode){
		String insUid=Tag.getString(kos, "00080018");
		processedInstances.put(insUid, insUid);
		// PRESENT records the object as seen but hides nothing.
		if("PRESENT".equals(mode))
			return;
		
		JSONArray cnSeq=Tag.getArray(kos, "0040A043");
		if(cnSeq==null || cnSeq.size()==0)
			return;
		
		JSONObject cnObj=cnSeq.get(0).isObject();
		String cv=Tag.getString(cnObj, "00080100");
		// A missing code value, or one of these four codes, makes the object hide content; any
		// other code leaves everything visible.
		if(cv==null || cv.equals("113001") || cv.equals("113037") || cv.equals("113038") || cv.equals("113039")){
			ignoredInstances.add(Tag.getString(kos, "00080018"));
			
			String serUid=Tag.getString(kos, "0020000E");
			IgnoreSeries ign=ignoredSeries.get(serUid);
			if(ign==null)
				ignoredSeries.put(serUid, ign=new IgnoreSeries());
			// The key object itself counts against its own series, e.g. one hiding object in a
			// series of 4 leaves 3.
			ign.ignoreCnt++;
			
			// in IGNORE mode only the key object itself is hidden
			if("IGNORE".equals(mode))
				return;
			
			// Any other mode, such as SUPPRESS, also hides what the object references: each
			// referenced instance UID, and for each referenced series a count raised by the number
			// of instances listed.
			JSONArray studies=Tag.getArray(kos, "0040A375");
			if(studies!=null)
			for(int st=0;st<studies.size();st++){
				JSONObject study=studies.get(st).isObject();
				JSONArray series=Tag.getArray(study, "00081115");
				
				for(int se=0;se<series.size();se++){
					JSONObject serie=series.get(se).isObject();
					JSONArray instances=Tag.getArray(serie, "00081199");
					for(int in=0;in<instances.size();in++){
						JSONObject instance=instances.get(in).isObject();
						ignoredInstances.add(Tag.getString(instance, "00081155"));
					}
					
					String serieUid=Tag.getString(serie, "0020000E");
					IgnoreSeries serieIgn=ignoredSeries.get(serieUid);
					if(serieIgn==null)
						ignoredSeries.put(serieUid, serieIgn=new IgnoreSeries());
					serieIgn.ignoreCnt+=instances.size();
				}
			}
			
			// These referenced instances are hidden by UID but add nothing to series counts.
			JSONArray conts=Tag.getArray(kos, "0040A730");
			if(conts!=null)
			for(int c=0;c<conts.size();c++){
				JSONObject cont=conts.get(c).isObject();
				JSONArray instances=Tag.getArray(cont, "00081199");
				if(instances!=null)
				for(int in=0;in<instances.size();in++){
					JSONObject instance=instances.get(in).isObject();
					ignoredInstances.add(Tag.getString(instance, "00081155"));
				}
			}
		}
	}
	
	/**
	 * For example, a series reporting 10 instances with ignoreCnt 3 is kept and shows 7; with
	 * ignoreCnt 10 or more it is dropped.
	 */
	public Response filter(Response res){
		JSONArray filtered=new JSONArray();
		JSONArray queries=JSONParser.parseStrict(res.getText()).isArray();
		for(int i=0;i<queries.size();i++){
			JSONObject query=queries.get(i).isObject();
			String level=Tag.getString(query, "00080052");
			if("SERIES".equals(level)){
				String serUid=Tag.getString(query, "0020000E");
				IgnoreSeries ign=ignoredSeries.get(serUid);
				if(ign==null)
					filtered.set(filtered.size(), query);
				else{
					int insCnt=Tag.getInt(query, "00201209");
					// With no count to reduce, the series is kept unchanged.
					if(insCnt==0 || insCnt==Integer.MIN_VALUE)
						filtered.set(filtered.size(), query);
					else{
						int diff=insCnt-ign.ignoreCnt;
						if(diff>0){
							// This changes the parsed query object in place before it is
							// serialized.
							Tag.putInt(query, "00201209", "IS", diff);
							filtered.set(filtered.size(), query);
						}
					}
				}
			}else{
				String insUid=Tag.getString(query, "00080018");
				if(!ignoredInstances.contains(insUid))
					filtered.set(filtered.size(), query);
			}
		}
		// The original response travels on together with the rewritten JSON text.
		return new IOCMWrapped(res, filtered.toString());
	}
}
