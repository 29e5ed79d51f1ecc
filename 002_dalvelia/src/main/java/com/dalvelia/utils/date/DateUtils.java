package com.dalvelia.utils.date;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

public class DateUtils {

	/**
	 * Milliseconds of an ISO 8601 date-time such as "2020-03-01T12:00:00Z"; without an offset the
	 * time is taken in the local zone.
	 */
	public static long parseISO(String iso) {
		TemporalAccessor t = DateTimeFormatter.ISO_DATE_TIME.parse(iso);
		if (t.isSupported(ChronoField.OFFSET_SECONDS)) {
			return Instant.from(t).toEpochMilli();
		}
		return LocalDateTime.from(t).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/**
	 * ISO 8601 with the offset of the local zone, e.g. "2020-03-01T13:00:00+01:00".
	 */
	public static String formatISO(long millis) {
		return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
	}

	/**
	 * Whole years from from to to, e.g. 1990-05-10 to 2020-05-09 gives 29.
	 */
	public static int diffYears(Date from, Date to) {
		ZoneId zone = ZoneId.systemDefault();
		return (int) ChronoUnit.YEARS.between(from.toInstant().atZone(zone).toLocalDate(), to.toInstant().atZone(zone).toLocalDate());
	}
}
