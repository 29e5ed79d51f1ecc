package com.dalvelia.web.lib.shared.client.security;

import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.URL;
import com.dalvelia.web.lib.shared.client.codec.Base64;

/**
 * The credentials the user logged in with on this page. Requests carry them as Basic
 * "Authorization" header (which the servlets' access check reads), URLs the browser loads itself
 * as "authUser" and "authKey". Without a login nothing is added and the server's check decides.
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
	 * The URL with the credentials appended as query parameters.
	 */
	public static String applySec(String url) {
		if (user == null || pwd == null)
			return url;
		return url + (url.indexOf('?') < 0 ? "?" : "&") + "authUser=" + URL.encodeQueryString(user) + "&authKey="
				+ URL.encodeQueryString(pwd);
	}
}
