package com.dalvelia.web.app.uploader.client.wizard.steps;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.HTML;

/**
 * Displays information on upload expire time
 *
 */
public class ExpireDisplay extends HTML {
	/**
	 * Seconds in a minute
	 */
	protected static final int SecMinute = 60;
	/**
	 * Minutes in an hour
	 */
	protected static final int MinHour = 60;
	/**
	 * Hours in a day
	 */
	protected static final int HourDay = 24;
	/**
	 * Seconds in an hour
	 */
	protected static final int SecHour = MinHour*SecMinute;
	/**
	 * Seconds in a day
	 */
	protected static final int SecDay = HourDay*SecHour;
	/**
	 * Constructor
	 */
	public ExpireDisplay() {
		setStylePrimaryName("uploader-expirelabel");
	}
	/**
	 * Constructor
	 * @param expInfo Expire information to be displayed
	 */
	public ExpireDisplay(ExpireInfo expInfo) {
		this();
		setExpireInfo(expInfo);
	}
	/**
	 * Sets expire information to be displayed
	 * @param expire Expire information to be displayed
	 * @return Expire information to be displayed
	 */
	public ExpireInfo setExpireInfo(ExpireInfo expire) {
		// The returned info holds the converted count (days, hours or minutes), not the original
		// seconds.
		return setExpireInfo(expire.seconds, expire.offer, expire.prepaid);
	}
	/**
	 * Sets expire information to given values
	 * @param seconds Time to live information
	 * @param offer Offer id
	 * @param prepaid Prepaid time text
	 * @return Expire information to be displayed
	 */
	public ExpireInfo setExpireInfo(int seconds, String offer, String prepaid) {
		// generate time text
		String info = "";
		setStylePrimaryName("uploader-expirelabel");
		// check for given seconds
		if (seconds == Integer.MAX_VALUE) {
			// Integer.MAX_VALUE is the marker for no expiry and is returned unchanged.
			info = "Endless";
		} else {
			// use the largest fitting unit
			if (seconds > SecDay) {
				// A value must exceed a full unit to use it, so exactly 86400 seconds shows "24
				// hours"; integer division truncates, e.g. 200000 seconds gives "2 days".
				seconds /= SecDay;
				info = ""+seconds+" days";
			} else if (seconds > SecHour) {
				seconds /= SecHour;
				info = ""+seconds+" hours";
			} else if (seconds > 0) {
				// Values from 1 to 59 seconds truncate to "0 minutes".
				seconds /= SecMinute;
				info = ""+seconds+" minutes";
			} else {
				// check on prepaid information
				if (prepaid.length() > 0) {
					// Zero or negative seconds fall back to the prepaid text; a null prepaid
					// throws here.
					info = prepaid;
				} else {
					// nothing to display
					setStylePrimaryName("uploader-expirelabel-hidden");
				}
			}
		}
		// set text
		String offerHtml = SafeHtmlUtils.htmlEscape(String.valueOf(offer));
		// The offer is escaped once and used both as CSS class and visible text; String.valueOf
		// turns null into "null".
		String text = "<span class=\""+offerHtml+"\">"+offerHtml+"</span> " + SafeHtmlUtils.htmlEscape(info);
		this.setHTML(text);
		// return actual expire information
		return new ExpireInfo(seconds, offer, prepaid);
	}
}
