/*
 * Turns a JSON content string into one load URL per entry of its "documents" array and hands that
 * list to LoadEvent.sendLoad on the given channel. Each document's keys and values become query
 * parameters on a normalized base URL. The "applyHP" command picks between the full and the light
 * load event.
 */
package com.dalvelia.servlets.internal.control;

import com.dalvelia.event.EventManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadAWS {

	public JSONObject triggerLoad(EventManager man, Map<String,String> commands,
			String desiredHP, String patUID, String loadUrl,
		    String contentString, HttpServletRequest req, String chan) {

		int eventId = ControlServlet.eventLoadData;
		if (commands.containsKey("applyHP")) {
			if (commands.get("applyHP").equals("false")) {
				eventId = ControlServlet.eventLoadLight;
			}
		}
		
		if (loadUrl.contains(":") == false) {
			loadUrl += "://";
		}
		if (loadUrl.contains("?") == false) {
			loadUrl += "?";
		}
		List<String> payload = new ArrayList<String>();
		JSONObject content = new JSONObject(contentString);
		JSONArray resources = content.getJSONArray("documents");
		for (int i=0; i<resources.length(); i++) {
			JSONObject resource = resources.getJSONObject(i);
			String url = loadUrl;
			// A base url not ending in '?' already carries parameters, so the first key of every
			// document needs a leading '&'.
			boolean first = loadUrl.endsWith("?");
			for (Iterator<String> itr = resource.keys(); itr.hasNext();) {
				String nam = itr.next();
				String val = resource.getString(nam);
				if (first == true) {
					url += nam + "=" + val;
				} else {
					url += "&" + nam + "=" + val;
				}
				if ("url".equals(nam)) {
					url += "&urlEnd=true";
				}
				first = false;
			}
			payload.add(url);
		}
		return LoadEvent.sendLoad(man, eventId, chan, payload, commands);
	}
}
