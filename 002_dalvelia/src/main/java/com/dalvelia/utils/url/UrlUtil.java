package com.dalvelia.utils.url;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * URL encoding of parameter values in UTF-8.
 */
public class UrlUtil {

	public static String enc(String val) {
		return URLEncoder.encode(val, StandardCharsets.UTF_8);
	}

	public static String dec(String val) {
		return URLDecoder.decode(val, StandardCharsets.UTF_8);
	}
}
