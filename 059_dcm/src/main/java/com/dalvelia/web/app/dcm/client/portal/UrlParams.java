/*
 * Holds URL query keys, each written with its trailing '=', next to a Def constant for each key:
 * the boolean ones are false, prevMax is 5 and sersMax is 6.
 */
package com.dalvelia.web.app.dcm.client.portal;

public class UrlParams
{
	public final static String Prev    = "prev=";
	public final static boolean DefPrev = false;

	public final static String PrevExt = "prevExt=";
	public final static boolean DefPrevExt = false;

	public final static String PrevMax = "prevMax=";
	public final static int DefPrevMax = 5;

	public final static String SersMax = "sersMax=";
	public final static int DefSersMax = 6;

	public final static String AutoQuery = "autoQuery=";
	public final static boolean DefAutoQuery = false;

	public final static String AutoOpen = "autoOpen=";
	public final static boolean DefAutoOpen = false;

	public final static String Restricted = "restrictedContext=";
	public final static boolean DefRestricted = false;
}
