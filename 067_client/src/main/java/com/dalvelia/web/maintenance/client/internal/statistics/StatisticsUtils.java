package com.dalvelia.web.maintenance.client.internal.statistics;

import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;

import java.util.Date;
import java.util.Iterator;

public class StatisticsUtils {
	
	public static final long MsPerDay = 24*60*60*1000;
	
	/** JSON compatible date format. */
	public static final DateTimeFormat dtJsn = DateTimeFormat.getFormat("yyyy-MM-dd");
	
	/** Display compatible date format. */
	public static final DateTimeFormat dtScr = DateTimeFormat.getFormat("yyyy.MM.dd");
	
	/** Abbreviations for orders of magnitudes. */
	private static final String[] Abbrev = new String[] { " Bytes", " KiB", " MiB", " GiB", " TiB", " PiB" };
	
	public static String formatDiskSpace(long bytes) {
		long val = bytes;
		int loop = 0;
		// Divides by 1024 until under 100000, so a value keeps up to five digits, e.g. 150000
		// bytes gives "146 KiB".
		while (val >= 100000l) {
			val = val / 1024l;
			loop++;
		}
		// A value of 100000 PiB or more would run past the array.
		return val + Abbrev[loop];
	}
	
	/**
	 * Resolves the report date from parameter JSON object.
	 * Returns the report date of the 1st object having one.
	 */
	public static Date resolveReportDate(JSONObject mandants) {
		// Null when no report date is found; callers then keep "---".
		if (mandants.size() == 0) {
			return null;
		}
		
		final Iterator<String> itr = mandants.keySet().iterator();
		while (itr.hasNext()) {
			final JSONObject sta = mandants.get(itr.next()).isObject();
			
			final JSONValue val = sta.get("reportDate");
			if (val == null) {
				// try next object
				continue;
			}
			
			// Dates are read as yyyy-MM-dd; the first store with a reportDate wins, and the order
			// follows the JSON keys.
			return dtJsn.parse(val.isString().stringValue());
		}
		
		return null;
	}
	
	public static boolean isReportOutdated(final Date repDate) {
		if (repDate == null) {
			return true;
		}
		
		final long diff = new Date().getTime() - repDate.getTime();
		// Older than 24 hours after midnight of the report day counts as outdated.
		if (diff > MsPerDay) {
			return true;
		}
		
		return false;
	}
	
	public static long parseISO(String isoDate) {
		// Only removes dashes, e.g. "2000-01-31" gives 20000131, which sorts the same as the date.
		return Long.parseLong(isoDate.replace("-", ""));
	}

}
