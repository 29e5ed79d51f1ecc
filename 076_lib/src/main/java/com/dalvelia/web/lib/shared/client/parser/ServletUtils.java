package com.dalvelia.web.lib.shared.client.parser;

import com.google.gwt.http.client.URL;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads parameters from the query string or the hash of the page's URL.
 */
public class ServletUtils {

	/**
	 * The value after the first occurrence of the name (given with its "=", e.g. "sId="), up to the
	 * next "&amp;", not decoded; null if the name is missing.
	 */
	public static String parseCommand(String query, String name) {
		if (query == null)
			return null;
		int start = query.indexOf(name);
		if (start < 0)
			return null;
		start += name.length();
		int end = query.indexOf('&', start);
		return query.substring(start, end < 0 ? query.length() : end);
	}

	/**
	 * Host and port of the parameter "host=name:port"; the port is null without a ":", both are null
	 * without the parameter.
	 */
	public static String[] parseHostPort(String query) {
		String host = parseCommand(query, "host=");
		if (host == null || host.isEmpty())
			return new String[] { null, null };
		int colon = host.indexOf(':');
		if (colon < 0)
			return new String[] { host, null };
		return new String[] { host.substring(0, colon), host.substring(colon + 1) };
	}

	/**
	 * The decoded name=value pairs of a hash such as "#a=1&amp;b=2"; null for an empty hash.
	 */
	public static Map<String, String> parseHash(String hash) {
		if (hash == null)
			return null;
		if (hash.startsWith("#"))
			hash = hash.substring(1);
		if (hash.isEmpty())
			return null;
		Map<String, String> values = new HashMap<String, String>();
		String[] pairs = hash.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq > 0)
				values.put(URL.decodeQueryString(pairs[i].substring(0, eq)), URL.decodeQueryString(pairs[i].substring(eq + 1)));
		}
		return values;
	}
}
