package com.dalvelia.web.app.uploader.client.wizard.steps;

import com.dalvelia.web.lib.shared.client.parser.ServletUtils;

/**
 * Aggregates information on upload time to live
 *
 */
public class ExpireInfo {
	/**
	 * Time an upload will be stored
	 */
	public int seconds;
	/**
	 * Offer by the user
	 */
	public String offer;
	/**
	 * Prepaid information like "forever"
	 */
	public String prepaid;

	/**
	 * Constructor
	 * @param seconds Time an upload will be stored
	 * @param offer Offer by the user
	 * @param prepaid Prepaid information like "forever"
	 */
	public ExpireInfo(int seconds, String offer, String prepaid) {
		this.seconds = seconds;
		this.offer = offer;
		this.prepaid = prepaid;
	}
	/**
	 * Format expire information as in URLs
	 * @return Expire information
	 */
	public String serialize() {
		// Values are not URL-encoded, and a null offer or prepaid is written as "null"; parse
		// reads these keys back.
		return ("exp="+seconds+"&"+"off="+offer+"&"+"pre="+prepaid);
	}
	/**
	 * Parse expire information from URLs
	 * @param str String to be parsed from
	 * @return Expire information or null
	 */
	public static ExpireInfo parse(String str) {
		// fill expire information
		String secStr = ServletUtils.parseCommand(str, "exp=");
		String offStr = ServletUtils.parseCommand(str, "off=");
		String preStr = ServletUtils.parseCommand(str, "pre=");
		int seconds = 0;
		if (secStr != null) {
			// A non-numeric exp value throws NumberFormatException; a missing one gives 0 seconds.
			seconds = Integer.parseInt(secStr);
		}
		// Null only when none of the three keys is present, so partial input yields an object with
		// null fields.
		if (secStr == null && offStr == null && preStr == null) {
			return null;
		} else {
			return (new ExpireInfo(seconds, offStr, preStr));
		}
	}
}
