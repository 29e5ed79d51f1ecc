/*
 * Reads settings from the URL hash through ServletUtils.parseCommand: boolean switches, numeric
 * limits and the query parameters that StudyParamsFactory keeps. Only restrictedContext is cached;
 * every other method parses the current hash on each call, so later hash changes show up there but
 * not in the restricted flag.
 */
package com.dalvelia.web.app.dcm.client.query;

import com.google.gwt.user.client.Window.Location;
import com.dalvelia.web.app.dcm.client.query.params.StudyParamsFactory;
import com.dalvelia.web.lib.shared.client.parser.ServletUtils;

import java.util.Map;

public class HashParams {
	/**
	 * Null until the first isRestrictedContext call, then fixed for the rest of the page's life.
	 */
	protected static Boolean restrictContext = null;

	public static boolean isRestrictedContext() {
		if (restrictContext == null) {

			String prevStr = ServletUtils.parseCommand(Location.getHash(), "restrictedContext=");
			if (prevStr != null) {
				// parseBoolean ignores case, and any text other than true gives false.
				restrictContext = Boolean.parseBoolean(prevStr);
			} else {
				restrictContext = false;
			}
		}
		return restrictContext;
	}

	public static boolean isAutoQuery() {
		String val = ServletUtils.parseCommand(Location.getHash(), "autoQuery=");
		if (val != null && "TRUE".equals(val.toUpperCase())) {
			return true;
		}
		return false;
	}

	public static boolean isAutoOpen() {
		String val = ServletUtils.parseCommand(Location.getHash(), "autoOpen=");
		if (val != null && "TRUE".equals(val.toUpperCase())) {
			return true;
		}
		return false;
	}

	public static boolean isPreview() {
		String val = ServletUtils.parseCommand(Location.getHash(), "prev=");
		if (val != null && "TRUE".equals(val.toUpperCase())) {
			return true;
		}
		return false;
	}

	public static boolean isPreviewExt() {
		String val = ServletUtils.parseCommand(Location.getHash(), "prevExt=");
		if (val != null && "TRUE".equals(val.toUpperCase())) {
			return true;
		}
		return false;
	}

	public static int maxSeriesPreviews() {
		String val = ServletUtils.parseCommand(Location.getHash(), "prevMax=");
		// -1 when the key is absent; non-numeric text makes parseInt throw NumberFormatException.
		return val != null ? Integer.parseInt(val) : -1;
	}

	public static int maxSeriesPeek() {
		String val = ServletUtils.parseCommand(Location.getHash(), "sersMax=");
		return val != null ? Integer.parseInt(val) : -1;
	}

	public static boolean showQueryBar() {
		// Hidden only when both flags hold: restrictedContext=true with autoQuery=true gives
		// false, while either flag alone keeps the bar.
		return !isRestrictedContext() || !isAutoQuery();
	}

	public static Map<String, String> getQueryParams() {
		Map<String, String> hashVals = ServletUtils.parseHash(Location.getHash());
		return StudyParamsFactory.getInstance().filterQueryParam(hashVals);
	}
}
