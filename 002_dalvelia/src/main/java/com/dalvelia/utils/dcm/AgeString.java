package com.dalvelia.utils.dcm;

/**
 * DICOM age strings (VR AS): three digits and a unit, D, W, M or Y.
 */
public class AgeString {

	protected static final long DayMs = 24L * 3600 * 1000;

	/**
	 * The largest unit that gives at least 1 is used, e.g. 40 days give "001M" and 10 days "001W";
	 * a negative lifetime gives "000D".
	 */
	public static String getAge(long lifeTimeMs) {
		long days = Math.max(0, lifeTimeMs / DayMs);
		long years = (long) (days / 365.25);
		if (years > 0) {
			return format(years, 'Y');
		}
		long months = (long) (days / 30.4375);
		if (months > 0) {
			return format(months, 'M');
		}
		if (days >= 7) {
			return format(days / 7, 'W');
		}
		return format(days, 'D');
	}

	protected static String format(long val, char unit) {
		return String.format("%03d%c", Math.min(val, 999), unit);
	}
}
