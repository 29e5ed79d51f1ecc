package com.dalvelia.maintenance.internal.client.ana;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * The <code>Analytics</code> info stores the last yesterday and last week.
 */
public class AnaInfo {
	/** The maximum number of analytics files to remember. */
	public static final int MaxHistory = 8;
	
	/** Yesterday and last week's content of one analytics. */ 
	protected static class AnalyticInfo implements Comparable<AnalyticInfo> { 
		/** The content. */ 
		public JSONObject content;
		/** The analytics name. */ 
		public String name;
		/** Yesterday or last week's sessions */ 
		public int sessions;
		
		/**
		 * Creates a new <code>Analytics</code> analytics. 
		 */
		public AnalyticInfo (JSONObject content) {
			// Both "name" and "sum.total" are required; a missing key throws and no instance is
			// created.
			this.content = content;
			JSONObject sum = content.getJSONObject("sum");
			this.name     = content.getString("name");
			this.sessions = sum.getInt   ("total");
		}
		
		/**
		 * Reverse order by name, so a sorted list starts with the greatest name.
		 */
		@Override
		public int compareTo(AnalyticInfo o) {
			return o.name.compareTo (this.name);
		}
		
		public String toString () {
			return name + " (" + sessions + ")";
		}
	}
	
	/**
	 * Index 0 holds the entry whose sessions become the yesterday sum; older entries follow.
	 */
	protected List<AnalyticInfo> lastAnalytics = new LinkedList<>();
	protected int yesterdaySessions = 0;
	protected int lastWeekSessions  = 0;
	
	public AnaInfo () {
	}
	
	/**
	 * Skips the entry when its name equals the current head, and caps the list at MaxHistory after
	 * inserting at the front.
	 */
	public void add (JSONObject params) {
		// Keep only an instance of the last.
		if (!lastAnalytics.isEmpty () && lastAnalytics.get (0).name.equals (params.getString("name"))) return;
		if (lastAnalytics.isEmpty ()) lastAnalytics.add (new AnalyticInfo (params));
		else lastAnalytics.add (0, new AnalyticInfo (params));
		// Purge old files
		while (lastAnalytics.size () > MaxHistory) lastAnalytics.remove (lastAnalytics.size () - 1);
		// Now as files are loaded calculate new sums.
		init ();
	}
	

	/**
	 * Yesterday is the head's sessions and last week is the sum of the remaining entries; with
	 * sessions 5, 3, 4 that gives 5 and 7.
	 */
	public void init () {
		if (lastAnalytics.isEmpty ()) return;
		// Recalc values.
		yesterdaySessions = lastAnalytics.get (0).sessions;
		lastWeekSessions  = 0;
		Iterator<AnalyticInfo> itr = lastAnalytics.iterator ();
		// The first next() skips the head, which is never counted in the weekly sum.
		for (itr.next (); itr.hasNext (); lastWeekSessions += itr.next ().sessions);
	}
	
	public JSONObject get () {
		JSONObject info = new JSONObject ();
		info.put ("ds",  yesterdaySessions);
		info.put ("ws",  lastWeekSessions);
		return info;
	}

	public boolean query(JSONObject response, String params) {
		return false;
	}
}
