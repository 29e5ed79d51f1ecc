package com.dalvelia.web.app.host.client.internal;

public class Mobile
{
	/**
	 * Returns the first regex match (truthy) or null rather than a strict boolean; the match is
	 * case-insensitive.
	 */
	public static native boolean isMobile()/*-{
		return navigator.userAgent.match(/Android/i) ||
			navigator.userAgent.match(/webOS/i) ||
			navigator.userAgent.match(/iPhone/i) ||
			navigator.userAgent.match(/iPad/i) ||
			navigator.userAgent.match(/iPod/i) ||
			navigator.userAgent.match(/BlackBerry/i) ||
			navigator.userAgent.match(/Windows Phone/i);
	}-*/;
}
