/*
 * Writes a JSON reply for a session with no series data: its id, a renderer URL built from prefix,
 * style and uid, and an empty sers array.
 */
package com.dalvelia.uploader.internal.upl.tasks;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataResponse {

	public void handleMissingData(HttpServletResponse resp, String uid, String prefix, String style) throws IOException {
		JSONObject response = new JSONObject();
		response.put("id", uid);
		response.put("ren-url", prefix + "/renderer.html?style=" + style + "&sId=" + uid + "&ui=beginner");
		JSONArray sArr = new JSONArray();
		response.put("sers", sArr);
		
		OutputStream out = resp.getOutputStream();
		out.write(response.toString().getBytes());	
		resp.setStatus(HttpServletResponse.SC_OK);
	}
	
}
