/*
 * Merges a batch of connection check results into a shared JSON map keyed by target id, updating
 * timestamps, consecutive success or failure counts and the last failure message. Ids missing from
 * a batch are dropped, so after each call the map holds exactly the ids of the latest batch.
 */
package com.dalvelia.maintenance.internal.client.tools;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** tracks the results of connection checks per target */
public class Connectivity {

	/**
	 <pre>
	 {
	 	&lt;id&gt;:{
			url:&lt;str&gt;,
	 		lOk:&lt;long&gt;,
	 		lFail:&lt;long&gt;,
	 		cOk:&lt;int&gt;,
	 		cFail:&lt;int&gt;,
	 		rFail:&lt;str&gt;
	 	}
	 }
	 </pre>
	 */
	protected JSONObject content;
	
	/**
	 * The object is kept by reference, so every change is visible to its owner, such as the conn
	 * entry of TooInfo.
	 */
	public Connectivity(JSONObject content) {
		this.content = content;
	}
	
	public void handleResponse(JSONArray responses){
		// Starts with every known id; ids seen in the responses are taken out, and the ids that
		// remain are removed at the end.
		Set<String> obsolete = new HashSet<String>();
		{
			Iterator<String> itr = content.keys();
			while(itr.hasNext()){
				obsolete.add(itr.next());
			}
		}
		
		for(int i=0; i<responses.length(); i++){
			JSONObject response = responses.getJSONObject(i);
			String id = response.getString("id");
			String status = response.getString("sta");
			JSONObject c = content.optJSONObject(id);
			if(c==null){
				content.put(id, c = new JSONObject()
						.put("url", response.get("url"))
						.put("lOk", -1).put("lFail", -1));
			}
			
			// A changed url resets both timestamps but keeps the counters.
			if(!response.get("url").equals(c.getString("url")))
					c.put("url", response.get("url")).put("lOk", -1).put("lFail", -1);
			
			if("suc".equals(status)){
				c.put("lOk", System.currentTimeMillis());
				// Counters are consecutive: success, success, then failure leaves cOk at 0 and
				// cFail at 1.
				c.put("cOk", c.optInt("cOk", 0)+1);
				c.put("cFail", 0);
				c.remove("rFail");
			} else {
				c.put("lFail", System.currentTimeMillis());
				c.put("cFail", c.optInt("cFail", 0)+1);
				c.put("rFail", response.get("msg"));
				c.put("cOk", 0);
			}
			
			obsolete.remove(id);
		}
		
		Iterator<String> remItr = obsolete.iterator();
		while(remItr.hasNext()){
			content.remove(remItr.next());
		}
	}
}
