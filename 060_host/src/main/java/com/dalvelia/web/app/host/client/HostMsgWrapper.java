package com.dalvelia.web.app.host.client;

import com.google.gwt.core.client.GWT;

import java.util.MissingResourceException;

/**
 * Looks up the host's language dependent strings by their text, e.g. "Screen Capture (jpg)" by
 * the key Screen_Capture__jpg_; a text without a key is shown as it is.
 */
public class HostMsgWrapper {

	/** Language dependent strings. */
	public static final HostMsg Msg = GWT.create(HostMsg.class);

	/**
	 * Every character that cannot stand in a method name becomes '_'.
	 */
	public String getString(String text) {
		StringBuilder key = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			key.append(Character.isLetterOrDigit(c) ? c : '_');
		}
		try {
			return Msg.getString(key.toString());
		}
		catch (MissingResourceException e) {
			return text;
		}
	}
}
