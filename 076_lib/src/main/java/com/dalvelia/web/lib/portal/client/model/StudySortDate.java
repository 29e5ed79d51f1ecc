package com.dalvelia.web.lib.portal.client.model;

import java.util.Comparator;

/**
 * Orders studies by DICOM date and time; not ascending puts the newest first. Missing values sort
 * as the oldest.
 */
public class StudySortDate implements Comparator<Study> {

	protected boolean ascending;

	public StudySortDate(boolean ascending) {
		this.ascending = ascending;
	}

	public int compare(Study a, Study b) {
		int c = PatientSortName.text(a.date).compareTo(PatientSortName.text(b.date));
		if (c == 0) {
			c = PatientSortName.text(a.time).compareTo(PatientSortName.text(b.time));
		}
		return ascending ? c : -c;
	}
}
