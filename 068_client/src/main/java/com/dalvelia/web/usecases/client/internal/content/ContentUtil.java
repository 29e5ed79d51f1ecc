/*
 * Appends display and locale parameters to a URL, then overwrites the values of its style and ui
 * parameters.
 */
package com.dalvelia.web.usecases.client.internal.content;

public class ContentUtil {

	public static String modify(String url, String locale) {
		url += "&disp=pg.ds";
		url += "&locale=" + locale;
		url = replace(url, "style=", "babyapp.css");
		url = replace(url, "ui=", "baby");
		return url;
	}
	
	protected static String replace(String url, String par, String val) {
		// par must be present and followed by an &; for example, ?style=a&x=1 becomes
		// ?style=babyapp.css&x=1.
		int idxS = url.indexOf(par) + par.length();
		int idxE = url.indexOf('&', idxS);
		return url.substring(0, idxS) + val + url.substring(idxE);
	}
	
	
}
