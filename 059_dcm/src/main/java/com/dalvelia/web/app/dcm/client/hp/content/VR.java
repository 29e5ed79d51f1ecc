/*
 * Two-letter VR codes kept as strings. Tags assigns one to each tag, DcmUtils keys its converter
 * table by them and writes them as the "vr" field, and toDcm compares incoming "vr" text against
 * them.
 */
package com.dalvelia.web.app.dcm.client.hp.content;

public class VR {
	
	public static final String LO = "LO";
	public static final String DS = "DS";
	public static final String FL = "FL";
	public static final String FD = "FD";
	public static final String IS = "IS";
	public static final String SL = "SL";
	public static final String SS = "SS";
	public static final String UL = "UL";
	public static final String US = "US";
	public static final String SQ = "SQ";
	public static final String CS = "CS";
	public static final String SH = "SH";
	public static final String UI = "UI";
	public static final String AT = "AT";
	
}
