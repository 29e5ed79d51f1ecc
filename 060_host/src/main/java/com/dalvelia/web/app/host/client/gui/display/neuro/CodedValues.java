/*
 * Keeps an ordered list of CodedValue entries that can be searched by code or meaning and sorted
 * in place.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CodedValues {
	private ArrayList<CodedValue> list = new ArrayList<CodedValue>();

	public CodedValues() {
	}

	/**
	 * Returns the value it was given, so callers can keep the value they just added.
	 */
	public CodedValue add(CodedValue value) {
		list.add(value);
		return value;
	}

	public CodedValue add(String scheme, String code, String meaning) {
		return add(new CodedValue(scheme, code, meaning));
	}

	public int size() {
		return list.size();
	}

	public CodedValue get(int index) {
		return list.get(index);
	}

	/**
	 * Linear search that ignores case and returns the first match or null; the code "abc" finds an
	 * entry with code "ABC". The argument must not be null.
	 */
	public CodedValue forCode(String code) {
		String s = code.toUpperCase();
		for(int i=0; i < list.size(); i++) {
			if( list.get(i).getCode().toUpperCase().equals(s) )
				return list.get(i);
		}
		return null;
	}

	public CodedValue forMeaning(String meaning) {
		String s = meaning.toUpperCase();
		for(int i=0; i < list.size(); i++) {
			if( list.get(i).getMeaning().toUpperCase().equals(s) )
				return list.get(i);
		}
		return null;
	}

	/**
	 * Sorts in place by case-sensitive string order; Collections.sort is stable, so entries with
	 * equal codes keep their order.
	 */
	public void sortByCode() {
		final Comparator<CodedValue> comp = new Comparator<CodedValue>() {
			@Override
			public int compare(CodedValue o1, CodedValue o2) {
				return o1.getCode().compareTo(o2.getCode());
			}
		};
		Collections.sort(list, comp);
	}

	public void sortByMeaning() {
		final Comparator<CodedValue> comp = new Comparator<CodedValue>() {
			@Override
			public int compare(CodedValue o1, CodedValue o2) {
				return o1.getMeaning().compareTo(o2.getMeaning());
			}
		};
		Collections.sort(list, comp);
	}

}
