/*
 * Holds the persisted tools state object and, when ToolsConfig enables connectivity checks, keeps
 * its conn entry in step with the configured targets and the check results. The constructor adds
 * default conn entries or removes conn, depending on the configured mode. get returns the live
 * object that TooParser writes out.
 */
package com.dalvelia.maintenance.internal.client.tools;

import org.json.JSONArray;
import org.json.JSONObject;

/** <pre>
 {
 	conn : {
	 	&lt;tagged element&gt; : {
	 		url:&lt;str&gt;,
	 		lOk:&lt;long&gt;,
	 		lFail:&lt;long&gt;,
	 		cOk:&lt;int&gt;,
	 		cFail:&lt;int&gt;,
	 		rFail:&lt;str&gt;
	 	}
 	}
}</pre>
 */
public class TooInfo {
	
	protected JSONObject content;
	
	/** instantiated, if {@link ToolsConfig#isConnectionEnabled()} */
	protected Connectivity conn;
	
	public TooInfo(JSONObject content) {
		this.content = content;
		if(ToolsConfig.getInstance().isConnectionEnabled()){
			JSONObject contConn = content.optJSONObject("conn");
			
			if(contConn==null)
				content.put("conn", contConn = createDefault());
			
			conn = new Connectivity(contConn);
		} else {
			content.remove("conn");
		}
	}
	
	/**
	 * Each configured target starts with -1 timestamps and zero counters.
	 */
	protected static JSONObject createDefault(){
		JSONObject defs = new JSONObject();
		JSONArray targets = ToolsConfig.getInstance().getConnectionTargets();
		for(int i=0; i<targets.length(); i++){
			JSONObject target = targets.getJSONObject(i);
			JSONObject def = new JSONObject()
			.put("url", target.get("url"))
			.put("lOk", -1).put("lFail", -1)
			.put("cOk", 0).put("cFail", 0);
			defs.put(target.getString("id"), def);
		}
		
		return defs;
	}
	
	public JSONObject get(){
		return content;
	}
	public void connectivityResponse(JSONArray resp){
		if(conn==null){
			// When connectivity is disabled, results go to a detached object and never appear in
			// get().
			conn = new Connectivity(new JSONObject());
		}
		conn.handleResponse(resp);
	}
}
