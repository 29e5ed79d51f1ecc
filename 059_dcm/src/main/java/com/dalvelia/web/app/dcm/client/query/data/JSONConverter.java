/*
 * Parses a JSON array string; null or empty input gives a new empty array, and non-array JSON
 * gives null.
 */
package com.dalvelia.web.app.dcm.client.query.data;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONParser;

public class JSONConverter {

	
	public static JSONArray convertArray(String content) {
		if(content == null || content.isEmpty())
			return new JSONArray();
		return JSONParser.parseStrict(content).isArray();
	}
}
