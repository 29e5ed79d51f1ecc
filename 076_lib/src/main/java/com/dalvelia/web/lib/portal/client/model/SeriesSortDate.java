package com.dalvelia.web.lib.portal.client.model;

import java.util.Comparator;

/**
 * Orders series by DICOM date and time; not ascending puts the newest first. Missing values sort
 * as the oldest.
 */
public class SeriesSortDate implements Comparator<Series> {

	protected boolean ascending;

	public SeriesSortDate(boolean ascending) {
		this.ascending = ascending;
	}

	public int compare(Series a, Series b) {
		int c = PatientSortName.text(a.date).compareTo(PatientSortName.text(b.date));
		if (c == 0) {
			c = PatientSortName.text(a.time).compareTo(PatientSortName.text(b.time));
		}
		return ascending ? c : -c;
	}
}
