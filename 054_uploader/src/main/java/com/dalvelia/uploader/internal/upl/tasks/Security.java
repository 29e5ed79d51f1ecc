/*
 * Writes the JSON body {"security":"failed"} to the response with status 200, so the client reads
 * the failure from the body.
 */
package com.dalvelia.uploader.internal.upl.tasks;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class Security {
	
	public void failedResponse(HttpServletResponse resp) throws IOException {

		JSONObject response = new JSONObject();
		response.put("security", "failed");
		
		OutputStream out = resp.getOutputStream();
		out.write(response.toString().getBytes());
		resp.setStatus(HttpServletResponse.SC_OK);	
		
	}

}
