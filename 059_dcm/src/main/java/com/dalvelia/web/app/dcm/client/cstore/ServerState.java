package com.dalvelia.web.app.dcm.client.cstore;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.HasValue;
import com.dalvelia.web.lib.shared.client.utils.UmlautUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * the state on the server side including all selections. 
 */
public class ServerState
{
	/**
	 * simple wrapper to easyfy the selection and so forth
	 */
	public static class Ser implements Comparable<Ser>
	{
		/**
		 * result object is a list of series. this is the given series object.
		 */
		public JSONObject s;
		public String
				uid,
				date;
		protected long dateL;
		public String desc;
		public int count;
		
		/**
		 * the selection state. we used a checkbox here
		 */
		public HasValue<Boolean> selState;
		
		public Ser( JSONObject s )
		{
			this.s = s;
			uid = s.get("uid").isString().stringValue();
			desc = s.get("desc").isString().stringValue();
			// The server sends the date as a JSON number; the cast drops any fraction.
			dateL = (long) s.get("dateL").isNumber().doubleValue();
			
			date = s.get("date").isString().stringValue();
			
			count = (int) s.get("cnt").isNumber().doubleValue();			
			desc = UmlautUtils.replaceUmlaute(desc);
			date = UmlautUtils.replaceUmlaute(date);
		}

		@Override
		public int compareTo(Ser o)
		{
			// Newest first: the later date sorts ahead. The difference is cut to seconds before
			// the int cast, so two dates less than a second apart compare as equal.
			return (int) ((o.dateL - dateL)/1000); 
		}
		
		public void setSelState( HasValue<Boolean> selState )
		{
			this.selState = selState;
		}
		
		/**
		 * Throws if no checkbox was attached through setSelState yet.
		 */
		public boolean isSelected(){ return selState.getValue(); }
	}
	
	/**
	 * the simple study description is a list of series. 
	 */
	public static class Sty implements Comparable<Sty>
	{
		public List<Ser> sers;
		public String
				uid,
				date;
		protected long dateL;
		public String desc;
		public String pName;
		
		/**
		 * the selection state. we used a checkbox here
		 */
		public HasValue<Boolean> selState;
		
		public Sty( List<Ser> sers )
		{
			this.sers = sers;
			// The study fields are read from its first series, so the list must not be empty;
			// getContent only builds a study after at least one series was added.
			Ser ser = sers.get(0);
			uid = ser.s.get("sty").isString().stringValue();
			desc = ser.s.get("sdesc").isString().stringValue();
			dateL = (long) ser.s.get("sdateL").isNumber().doubleValue();
			
			date = ser.s.get("sdate").isString().stringValue();
			
			pName = ser.s.get("pname").isString().stringValue();
			desc = UmlautUtils.replaceUmlaute(desc);
			date = UmlautUtils.replaceUmlaute(date);
			pName = UmlautUtils.replaceUmlaute(pName);
		}

		@Override
		public int compareTo(Sty o)
		{
			return (int) ((o.dateL - dateL)/1000);
		}
		
		public void setSelState( HasValue<Boolean> selState )
		{ 
			this.selState = selState;
		}
		
		public boolean isSelected(){ return selState.getValue(); }
	}
	
	/**
	 * the maps contains JSON objects as received from the server. 
	 */
	protected Map<String, JSONObject> series = new HashMap<String, JSONObject>();
	
	/**
	 * @return true if the content contains data. 
	 */
	public boolean containsData()
	{
		return ! series.isEmpty();
	}
	
	/**
	 * @param serUid the series instance uid
	 * @param ser the object as received from the PACS. 
	 */
	public void seriesUploaded(String serUid, JSONObject ser)
	{
		// Keyed by series uid, so uploading the same series again replaces it and does not count
		// twice.
		series.put(serUid, ser); // an existing entry is overwritten
	}
	
	/**
	 * create the combined object. this function should be called rarely - do not call it to often!
	 */
	public List<Sty> getContent()
	{
		Map<String, List<Ser>> root = new HashMap<String, List<Ser>>();
		
		// group the series of the studies
		Iterator<JSONObject> itrSer;
		JSONObject ser;
		
		for( itrSer = series.values().iterator(); itrSer.hasNext(); )
		{
			ser = itrSer.next();
			
			// find in the map
			String styUid = ser.get("sty").isString().stringValue();
			List<Ser> sers = root.get(styUid);
			if(sers == null )
			{
				root.put(styUid, sers = new ArrayList<Ser>() );
			}
				
			// add the json object to list
			sers.add(new Ser(ser) );
		}
		
		// sort the series of each study
		List<Sty> studies = new ArrayList<Sty>();
		Iterator<List<Ser>> itrSty = root.values().iterator();
		
		// we have the series sorted by time
		List<Ser> sers;
		while( itrSty.hasNext() )
		{
			sers = itrSty.next();
			// Series of a study are sorted before the study is built, so the first one, whose
			// fields the study takes, is the newest series.
			Collections.sort(sers);
			studies.add( new Sty( sers )  );
		}
		
		Collections.sort(studies);		
		return studies;
	}
}
