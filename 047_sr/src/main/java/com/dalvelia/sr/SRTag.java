/*
 * String constants holding code values, kept in one class so callers can refer to them by name.
 */
package com.dalvelia.sr;

public class SRTag {
	//@TODO hardcoded value sources
	public static final String ImageLibrary = "111028"; 
	public static final String Outline = "111041";
	public static final String SingleImageFinding = "111059";
	public static final String CADProcessingandFindingsSummary = "111017";
}
