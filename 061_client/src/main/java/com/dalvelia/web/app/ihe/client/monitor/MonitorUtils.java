/*
 * Joins JSON arrays, JSON objects or sets of longs into one comma-separated string for display or
 * for query parameters. When space is true, each comma is followed by a blank. An empty input
 * gives an empty string.
 */
package com.dalvelia.web.app.ihe.client.monitor;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MonitorUtils {

	public static String asCommaSeparated(JSONArray arr, boolean space) {
		if (arr.size() == 0) {
			return "";
		} else if (arr.size() == 1) {
			// Every element is read as a JSON string, so the array must hold only strings.
			return arr.get(0).isString().stringValue();
		}

		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < arr.size() - 1; i++) {
			buf.append(arr.get(i).isString().stringValue());
			buf.append(space ? ", " : ",");
		}
		buf.append(arr.get(arr.size() - 1).isString().stringValue());

		return buf.toString();
	}

	public static String asCommaSeparated(JSONObject obj, boolean space) {
		if (obj.size() == 0) {
			return "";
		}

		StringBuilder buf = new StringBuilder();
		Set<String> keys = obj.keySet();
		List<String> keysSorted = new ArrayList<String>(keys);
		// Keys are sorted so the output is stable; for example, {"b":"y","a":"x"} with space gives
		// "a: x, b: y".
		Collections.sort(keysSorted);
		for (int i = 0; i < keysSorted.size(); i++) {
			String key = keysSorted.get(i);
			JSONValue val = obj.get(key);
			// A value that is neither a string nor a number is written as "null".
			String v = null;
			if (val.isString() != null) {
				v = val.isString().stringValue();
			} else if (val.isNumber() != null) {
				v = val.isNumber().toString();
			}
			buf.append(key + ": " + v);
			if (i < keysSorted.size() - 1) {
				buf.append(space ? ", " : ",");
			}
		}
		return buf.toString();
	}

	public static String asCommaSeparated(Set<Long> set, boolean space) {
		if (set.size() == 0) {
			return "";
		} else if (set.size() == 1) {
			return set.iterator().next().toString();
		}

		StringBuilder buf = new StringBuilder();
		Iterator<Long> itr = set.iterator();
		// Elements follow the set's own iteration order, with no separator after the last one.
		while (itr.hasNext()) {
			buf.append(itr.next());
			if (itr.hasNext()) {
				buf.append(space ? ", " : ",");
			}
		}

		return buf.toString();
	}
	
}
