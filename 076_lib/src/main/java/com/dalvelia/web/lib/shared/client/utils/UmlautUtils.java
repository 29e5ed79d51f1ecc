package com.dalvelia.web.lib.shared.client.utils;

/**
 * Umlauts for HTML text.
 */
public class UmlautUtils {

	/**
	 * Replaces the German umlauts and sharp s by their HTML entities.
	 */
	public static String replaceUmlaute(String text) {
		return text.replace("\u00e4", "&auml;").replace("\u00c4", "&Auml;")
				.replace("\u00f6", "&ouml;").replace("\u00d6", "&Ouml;")
				.replace("\u00fc", "&uuml;").replace("\u00dc", "&Uuml;")
				.replace("\u00df", "&szlig;");
	}
}
