/*
 * Keeps a client's statistics JSON and derives archive totals from it. When the "arc" section
 * reports "suc", updateStatistics folds every "res.stats" entry into three totals: the oldest
 * series date, the highest bytes per hour and the oldest report date. get() returns those totals
 * and query() copies per-entry details. updateRes registers one Diagram per non-empty entry, so it
 * should run after updateStatistics has set oldestSeries.
 */
package com.dalvelia.maintenance.internal.client.sta;

import com.dalvelia.maintenance.internal.client.res.ResInfo;
import com.dalvelia.utils.date.DateUtils;

import java.util.Iterator;

import org.json.JSONObject;

public class StaInfo {
	protected JSONObject statistics;
	protected ResInfo infRes;
	
	public StaInfo() { /* EMPTY */ };
	public StaInfo(JSONObject params) {
		this.statistics = params;
		updateStatistics(params);
	}
	
	/**
	 * These initializers run before either constructor body, so values computed by
	 * updateStatistics in the constructor are not overwritten. They stay null and -1 until a
	 * successful archive section is seen.
	 */
	protected String oldestSeries = null; // min of all entries
	protected long maxBytesPerHour = -1; // max of all entries
	protected String reportDate = null; // min of all entries
	
	public void updateStatistics(JSONObject statistics) {
		this.statistics = statistics;
		
		JSONObject inArc = statistics.optJSONObject("arc");
		updateArc(inArc);
	}
	
	protected void updateArc(JSONObject inArc) {
		if (inArc == null)
			return;
		if (!inArc.optString("sta").equals("suc"))
			return;
		
		// Dates are compared as parsed longs: the minimums start at Long.MAX_VALUE and the byte
		// maximum at 0. If no entry has oldestSeries, Long.MAX_VALUE itself is formatted and
		// maxBytesPerHour becomes 0.
		long minO=Long.MAX_VALUE, o;
		long maxB=0 , b;
		long minR=Long.MAX_VALUE , r;
		// Once "sta" is "suc", both "res" and "stats" are required; getJSONObject throws
		// JSONException if either is missing.
		JSONObject inRes = inArc.getJSONObject("res");
		JSONObject inSta = inRes.getJSONObject("stats");
		Iterator<String> itr = inSta.keys();
		while(itr.hasNext()) {
			String aet = itr.next();
			JSONObject inMan = inSta.getJSONObject(aet);
			
			if (!inMan.has("oldestSeries"))
				// Skip entries without statistics
				continue;
			
			o = DateUtils.parseISO(inMan.getString("oldestSeries"));
			b = inMan.getLong("maxBytesPerHour");
			r = DateUtils.parseISO(inMan.getString("reportDate"));
			if (o<minO)
				minO=o;
			if (b>maxB)
				maxB=b;
			if (r<minR)
				minR=r;
		}
		
		oldestSeries = DateUtils.formatISO(minO);
		maxBytesPerHour = maxB;
		reportDate = DateUtils.formatISO(minR);
	}
	
	public void updateRes(ResInfo infRes) {
		this.infRes = infRes;
		
		if (statistics == null)
			return;
		
		// Built from the aggregated oldestSeries and shared by every Diagram created below.
		IDiagramInfoSource diagInfoSrc = new DiagramInfoClient(oldestSeries);
		
		JSONObject inArc = statistics.optJSONObject("arc");
		if (inArc==null || !inArc.optString("sta").equals("suc"))
			return;
		{
			JSONObject inRes = inArc.getJSONObject("res");
			JSONObject inSta = inRes.getJSONObject("stats");
			Iterator<String> itr = inSta.keys();
			while(itr.hasNext()) {
				String aet = itr.next();
				JSONObject inMan = inSta.getJSONObject(aet);
				
				// Entries without oldestSeries but with other keys still get a resource.
				if (inMan.length() > 0)
					infRes.setResource("sta."+aet, new Diagram(inMan, diagInfoSrc));
			}
		}
	}
	
	public JSONObject get() {
		JSONObject info = new JSONObject();
		if (statistics == null)
			return info;
		
		Iterator<String> itr = statistics.keys();
		while (itr.hasNext()) {
			String key = itr.next();
			
			if ("arc".equals(key))
				handleGetArc(info);
			else if ("pxy".equals(key))
				handleGetPxy(info);
			else if ("qry".equals(key))
				handleGetQry(info);
			else if ("vie".equals(key))
				handleGetVie(info);
		}
		
		return info;
	}

	
	public boolean query(JSONObject c, String params) {
		if (params==null)
			return false;
		
		boolean ret = false;
		// Dispatch is by prefix, so any params starting with "arc" select the archive query; "pxy"
		// returns true without touching c.
		if (params.startsWith("arc")) {
			ret = handleQueryArc(c, params);
		} else if (params.startsWith("pxy")) {
			ret = handleQueryPxy(c, params);
		}
		
		return ret;
	}

	
	protected void handleGetArc(JSONObject info) {
		JSONObject inArc = statistics.getJSONObject("arc");
		if (!inArc.optString("sta").equals("suc"))
			return;
		JSONObject outArc = new JSONObject();
		info.put("arc",outArc);
		outArc.put("oldestSeries",oldestSeries);
		outArc.put("maxBytesPerHour",maxBytesPerHour);
		outArc.put("reportDate",reportDate);
	}

	protected boolean handleQueryArc(JSONObject c, String params) {
		// Needs statistics set and holding an "arc" object, which query does not check.
		JSONObject inArc = statistics.getJSONObject("arc");
		if (!inArc.optString("sta").equals("suc"))
			return false;
		JSONObject outArc = new JSONObject();
		c.put("arc",outArc);
		{
			JSONObject inRes = inArc.getJSONObject("res");
			JSONObject inSta = inRes.getJSONObject("stats");
			Iterator<String> itr = inSta.keys();
			while (itr.hasNext()) {
				String aet = itr.next();
				JSONObject inMan = inSta.getJSONObject(aet);
				JSONObject outMan = new JSONObject();
				// The key is added before the skip check, so entries without statistics appear as
				// empty objects.
				outArc.put(aet,outMan);
				
				if (!inMan.has("oldestSeries"))
					// Skip entries without statistics
					continue;
				
				// Every field is read with a throwing getter, so an entry with oldestSeries but
				// missing any other field aborts with JSONException.
				outMan.put("total",inMan.getJSONArray("total"));
				outMan.put("newestSeries",inMan.getString("newestSeries"));
				outMan.put("oldestSeries",inMan.getString("oldestSeries"));
				outMan.put("maxBytesPerDay",inMan.getLong("maxBytesPerDay"));
				outMan.put("maxBytesPerHour",inMan.getLong("maxBytesPerHour"));
				outMan.put("reportDate",inMan.getString("reportDate"));
				outMan.put("compTimeMs",inMan.getLong("compTimeMs"));
			}
		}
		return true;
	}

	
	protected void handleGetPxy(JSONObject info) {
		// Ignored
	}

	protected boolean handleQueryPxy(JSONObject c, String params) {
		// Ignored
		return true;
	}

	protected void handleGetQry(JSONObject info) {
		// Ignored
	}

	protected void handleGetVie(JSONObject info) {
		// Ignored
	}
}
