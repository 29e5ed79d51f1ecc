/*
 * Holds task counts as JSON and copies the weekly and yesterday counts, where present, into
 * another JSON object under short keys.
 */
package com.dalvelia.maintenance.internal.client.tsk;

import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class TskInfo {

	public  JSONObject tasks = new JSONObject();
	
	public JSONObject appendTasks(JSONObject tsk) {
		if (tsk == null) tsk = new JSONObject();
		
		if (tasks.has("tWeek")) tsk.put("tw", tasks.getInt("tWeek"));
		if (tasks.has("tYesterday")) tsk.put("ty", tasks.getInt("tYesterday"));
		
		return tsk;
	}
}
