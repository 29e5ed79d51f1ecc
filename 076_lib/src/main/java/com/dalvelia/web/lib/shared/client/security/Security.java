package com.dalvelia.web.lib.shared.client.security;

import com.google.gwt.http.client.RequestBuilder;
import com.dalvelia.web.lib.shared.client.codec.Base64;

/**
 * The credentials the user logged in with on this page. Requests carry them as Basic
 * "Authorization" header (which the servlets' access check reads and the HTTP session keeps for the
 * URLs the browser loads itself). Without a login nothing is added and the server's check decides.
 */
public class Security {

	protected static String user;
	protected static String pwd;

	/**
	 * Null for both logs out.
	 */
	public static void setUserPwd(String user, String pwd) {
		Security.user = user;
		Security.pwd = pwd;
	}

	public static String getUserName() {
		return user;
	}

	/**
	 * "Basic " and the Base64 of "user:password"; null without a login.
	 */
	public static String getAuthParam() {
		if (user == null || pwd == null)
			return null;
		return "Basic " + Base64.encodeString(user + ":" + pwd);
	}

	public static void applySec(RequestBuilder builder) {
		String auth = getAuthParam();
		if (auth != null)
			builder.setHeader("Authorization", auth);
	}

	/**
	 * The URL unchanged: a password in a URL would stay in the browser's history and the server's
	 * logs, so a URL the browser loads itself is signed in by the HTTP session, which keeps the
	 * "Authorization" of the requests that applySec(RequestBuilder) prepared.
	 */
	public static String applySec(String url) {
		return url;
	}
}
