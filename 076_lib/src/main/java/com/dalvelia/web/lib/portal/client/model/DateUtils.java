package com.dalvelia.web.lib.portal.client.model;

import com.google.gwt.i18n.client.DateTimeFormat;

import java.util.Date;

/**
 * Dates and times as typed and shown (DD.MM.YYYY, HH:MM) and as DICOM values (YYYYMMDD, HHMMSS).
 */
public class DateUtils {

	protected static final DateTimeFormat ShowDate = DateTimeFormat.getFormat("dd.MM.yyyy");
	protected static final DateTimeFormat ShowTimeHHMM = DateTimeFormat.getFormat("HH:mm");
	protected static final DateTimeFormat ShowTime = DateTimeFormat.getFormat("HH:mm:ss");
	protected static final DateTimeFormat DcmDate = DateTimeFormat.getFormat("yyyyMMdd");
	protected static final DateTimeFormat DcmTime = DateTimeFormat.getFormat("HHmmss");

	/**
	 * Null for null, for text that is not a whole DD.MM.YYYY date and for impossible dates
	 * (31.02.2000).
	 */
	public static Date parseDate(String date) {
		return parse(ShowDate, date);
	}

	public static Date parseTimeHHMM(String time) {
		return parse(ShowTimeHHMM, time);
	}

	protected static Date parse(DateTimeFormat format, String text) {
		if (text == null) {
			return null;
		}
		try {
			return format.parseStrict(text);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Null for null, so a date that did not parse removes the criterion it feeds.
	 */
	public static String toDcmDate(Date date) {
		return date != null ? DcmDate.format(date) : null;
	}

	public static String toDcmTime(Date time) {
		return time != null ? DcmTime.format(time) : null;
	}

	public static String createCurrentDate() {
		return ShowDate.format(new Date());
	}

	public static String createCurrentTimmeHHMM() {
		return ShowTimeHHMM.format(new Date());
	}

	public static String createCurrentTime() {
		return ShowTime.format(new Date());
	}
}
