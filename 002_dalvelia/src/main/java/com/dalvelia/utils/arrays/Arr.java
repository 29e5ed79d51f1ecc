/*
 * Static helpers over arrays of ints, objects and strings: index search, null-aware membership,
 * unboxing a list, parsing strings to Integer, joining with a delimiter, removing duplicates, and
 * filtering entries in or out. For null arrays the joining, deduplicating and filtering methods
 * return null or the input itself instead of failing. filterIn delegates each comparison to
 * matches with a chosen MatchLogic.
 */
package com.dalvelia.utils.arrays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Arr {

	public static final String DELIMITER = ",";

	/**
	 * Linear scan that returns the first index holding val, or -1 when it is absent; e.g.
	 * find({4,2,4}, 4) gives 0.
	 */
	public static int find(int[] arr, int val) {
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == val) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Compares with equals, but a null element matches only a null val, so a null entry never
	 * causes a NullPointerException here.
	 */
	public static boolean contains(Object[] arr, Object val) {
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == null) {
				if (val == null) {
					return true;
				}
			} else if (arr[i].equals(val)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unboxes each element, so a null element in the list throws NullPointerException.
	 */
	public static int[] toArray(List<Integer> vals) {
		int arr[] = new int[vals.size()];
		for (int i = 0; i < vals.size(); i++) {
			arr[i] = vals.get(i);
		}
		return arr;
	}

	public static String convertArrayToDelimitedString(String[] array) {
		return convertArrayToDelimitedString(array, DELIMITER, true);
	}
	public static String convertArrayToDelimitedString(String[] array, String delimiter) {
		return convertArrayToDelimitedString(array, delimiter, true);
	}
	public static String convertArrayToDelimitedString(String[] array, boolean skipInvalid) {
		return convertArrayToDelimitedString(array, DELIMITER, skipInvalid);
	}
	/**
	 * Returns null if array or delimiter is null. With skipInvalid, null and whitespace-only
	 * entries are dropped, and the delimiter is written only before the second or a later appended
	 * entry, so there is no leading or trailing delimiter; the demo input {" ", "Aaa", null, "Ca",
	 * " "} gives "Aaa,Ca". Without skipInvalid, a null entry appears as the text null.
	 */
	public static String convertArrayToDelimitedString(String[] array, String delimiter, boolean skipInvalid) {
		String string = null;
		if (array != null && delimiter != null) {
			StringBuilder sb = new StringBuilder(0);
			for (int i = 0; i < array.length; i++) {
				String current = array[i];
				if (!skipInvalid || (current != null && !current.trim().isEmpty())) {
					if (sb.length() > 0) {
						sb.append(delimiter);
					}
					sb.append(current);
				}
			}
			string = sb.toString();
		}
		return string;
	}

	/**
	 * Deduplicates through a HashSet, so the result order need not match the input; null or empty
	 * input is returned as the same array.
	 */
	public static String[] toUniqueEntries(String[] array) {
		String[] uniqueEntries = array;
		if (array != null && array.length > 0) {
			Set<String> unique = new HashSet<String>(1);
			for (String current : array) {
				unique.add(current);
			}
			uniqueEntries = unique.toArray(new String[unique.size()]);
		}
		return uniqueEntries;
	}

	/**
	 * Keeps, in input order, the entries not equal to any filterOut entry; if either array is null
	 * or empty, the input array itself is returned.
	 */
	public static String[] filterOut(String[] array, String[] filterOut) {
		String[] filteredEntries = array;
		if (array != null && array.length > 0 && filterOut != null && filterOut.length > 0) {
			List<String> list = new ArrayList<String>(1);
			for (String current : array) {
				boolean doFilterOut = false;
				for (String currentFilterOut : filterOut) {
					if ( currentFilterOut.equals(current) ) {
						doFilterOut = true;
						break;
					}
				}
				if (! doFilterOut) {
					list.add(current);
				}
			}
			filteredEntries = list.toArray(new String[list.size()]);
		}
		return filteredEntries;
	}

	public static enum MatchLogic {
		EQUALS,
		EQUALS_IGNORE_CASE,
		CONTAINS,
		STARTS_WITH,
		ENDS_WITH
	}
	/**
	 * When filterIn is null or empty nothing is filtered, and the input array is returned as is
	 * rather than an empty array.
	 */
	public static String[] filterIn(String[] array, String[] filterIn) {
		return filterIn(array, filterIn, MatchLogic.EQUALS);
	}
	public static String[] filterIn(String[] array, String[] filterIn, MatchLogic matchLogic) {
		String[] filteredEntries = array;
		if (array != null && array.length > 0 && filterIn != null && filterIn.length > 0) {
			List<String> list = new ArrayList<String>(1);
			for (String current : array) {
				boolean doAddToResult = false;
				for (String currentFilterIn : filterIn) {
					if ( matches(current, currentFilterIn, matchLogic) ) {
						doAddToResult = true;
						break;
					}
				}
				if ( doAddToResult ) {
					list.add(current);
				}
			}
			filteredEntries = list.toArray(new String[list.size()]);
		}
		return filteredEntries;
	}

	/**
	 * Returns false when either string is null; otherwise value is the receiver of the chosen
	 * comparison, e.g. CONTAINS on ("abc", "b") is true and STARTS_WITH on ("abc", "b") is false.
	 */
	public static boolean matches(String value, String toMatch, MatchLogic matchLogic) {
		boolean matches = false;
		if (value != null && toMatch != null) {
			switch (matchLogic) {
			case EQUALS:
				matches = value.equals(toMatch);
				break;
			case EQUALS_IGNORE_CASE:
				matches = value.equalsIgnoreCase(toMatch);
				break;
			case CONTAINS:
				matches = value.contains(toMatch);
				break;
			case STARTS_WITH:
				matches = value.startsWith(toMatch);
				break;
			case ENDS_WITH:
				matches = value.endsWith(toMatch);
				break;
			}
		}
		return matches;
	}

	/**
	 * Parses each entry with Integer.parseInt, so a null or non-numeric entry throws
	 * NumberFormatException; a null array yields null.
	 */
	public static Integer[] toInt(String[] array) {
		Integer[] arrayInt = null;
		if (array != null) {
			arrayInt = new Integer[array.length];
			for (int i = 0; i < array.length; i++) {
				arrayInt[i] = Integer.parseInt(array[i]);
			}
		}
		return arrayInt;
	}

	/**
	 * Demo that prints a join of blank and null entries and a string-to-Integer conversion.
	 */
	public static void main(String[] args) {
		String[] stringArray = new String[] {" ", "Aaa", null, "Ca", " "};
		String converted = convertArrayToDelimitedString(stringArray, ",", true);
		System.out.println("convertArrayToDelimitedString: " + converted);

		String[] arrayIntString = {"4", "2", "8", "12"};
		Integer[] arrayInt = Arr.toInt(arrayIntString);
		System.out.println("StringArray: " + Arrays.toString(arrayIntString));
		System.out.println("IntArray: " + Arrays.toString(arrayInt));
	}
}
