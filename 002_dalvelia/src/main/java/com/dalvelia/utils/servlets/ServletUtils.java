package com.dalvelia.utils.servlets;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class ServletUtils {

	/**
	 * Splits a query such as "cmd=load&sty=1.2" into its decoded parameters; a parameter without
	 * '=' maps to "", a repeated one keeps its last value. A null or empty query gives an empty map
	 * that cannot be changed.
	 */
	public static Map<String, String> parseCommands(String query) {
		if (query == null || query.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<String, String> commands = new HashMap<String, String>();
		StringTokenizer tok = new StringTokenizer(query, "&");
		while (tok.hasMoreTokens()) {
			String param = tok.nextToken();
			int sep = param.indexOf('=');
			if (sep < 0) {
				commands.put(dec(param), "");
			} else {
				commands.put(dec(param.substring(0, sep)), dec(param.substring(sep + 1)));
			}
		}
		return commands;
	}

	protected static String dec(String val) {
		return URLDecoder.decode(val, StandardCharsets.UTF_8);
	}
}
