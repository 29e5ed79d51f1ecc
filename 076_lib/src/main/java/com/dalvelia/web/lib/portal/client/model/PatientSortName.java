package com.dalvelia.web.lib.portal.client.model;

import java.util.Comparator;

/**
 * Orders patients by family name, then first name, ignoring case; missing names sort as empty.
 */
public class PatientSortName implements Comparator<Patient> {

	protected boolean ascending;

	public PatientSortName(boolean ascending) {
		this.ascending = ascending;
	}

	public int compare(Patient a, Patient b) {
		int c = text(a.familyName).compareToIgnoreCase(text(b.familyName));
		if (c == 0) {
			c = text(a.firstName).compareToIgnoreCase(text(b.firstName));
		}
		return ascending ? c : -c;
	}

	protected static String text(String s) {
		return s != null ? s : "";
	}
}
