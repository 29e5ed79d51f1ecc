/*
 * Formats a size as truncated one-decimal M or G text, e.g. 2097152 becomes 2.0G.
 */
package com.dalvelia.maintenance.internal.util;

public class BytesFormatter {
	public static String format(long val) {
		if (val == -1)
			return "UNK";
		long mb = val / 1024;
		if (mb > 1024)
			return ((int)((double)mb / 1024 * 10)) / 10.0 + "G";
		return ((int)(mb * 10)) / 10.0 + "M";
	}
}
