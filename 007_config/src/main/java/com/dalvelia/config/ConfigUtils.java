/*
 * Helpers around config values. fillString expands [cfg:key] placeholders from an IConfig.
 * getFilePath turns a relative configured path into one under the config source location. The
 * attribute helpers read and write typed values in String maps, with defaults for missing input.
 * Writes all go through setAttributeValue, which ignores a null map.
 */
package com.dalvelia.config;

import com.dalvelia.config.internal.ConfigHandler;

import java.io.File;
import java.util.Map;

public class ConfigUtils {

	/**
	 * supported: [cfg:keypath]
	 * no nesting possible!
	 */
	public static String fillString(IConfig cfg, String variable) {
		// The search restarts from the beginning after each replacement, so a resolved value that
		// itself contains [cfg: is expanded too. Example: "a[cfg:x]b" with x resolving to "1"
		// becomes "a1b". A key resolving to null is inserted as the text "null". Each [cfg: needs
		// a closing ], otherwise substring throws.
		int vIdx = variable.indexOf("[cfg:");
		while (vIdx >= 0) {
			int from = vIdx + "[cfg:".length();
			int to = variable.indexOf("]", from);
			String resolved = cfg.getString(variable.substring(from, to));
			variable = variable.substring(0, vIdx) + resolved + variable.substring(to + 1);
			vIdx = variable.indexOf("[cfg:");
		}
		return variable;
	}

	public static String getFilePath(IConfig cfg, String key) {
		String loc = cfg.getString(key);
		// An absolute path is returned unchanged. A relative one is joined to the current config
		// source location, so location L and value logs/x give L/logs/x.
		if (new File(loc).isAbsolute()) {
			return loc;
		}
		else {
			String prod = ConfigHandler.getConfigSource().getLocation();
			return prod + File.separator + loc;
		}
	}

	public static boolean getAttributeValueBoolean(final Map<String, String> attributes, final String attributeName,
			final boolean defaultValue) {
		boolean value = defaultValue;
		// A null map, a null name or a blank name leaves the default, and a blank name is never
		// looked up.
		if (attributes != null && attributeName != null && !attributeName.trim().isEmpty()) {
			final String attributeValue = attributes.get(attributeName);
			value = attributeValueAsBoolean(attributeValue, defaultValue);
		}
		return value;
	}

	public static String getAttributeValueString(final Map<String, String> attributes, final String attributeName,
			final String defaultValue) {
		String value = defaultValue;
		if (attributes != null && attributeName != null && !attributeName.trim().isEmpty()) {
			final String attributeValue = attributes.get(attributeName);
			// Unlike the boolean and int readers, an empty or blank stored value is returned as
			// is; only a missing key falls back.
			if (attributeValue != null) {
				value = attributeValue;
			}
		}
		return value;
	}

	public static int getAttributeValueInt(final Map<String, String> attributes, final String attributeName, final int defaultValue) {
		int value = defaultValue;
		if (attributes != null && attributeName != null && !attributeName.trim().isEmpty()) {
			final String attributeValue = attributes.get(attributeName);
			value = attributeValueAsInt(attributeValue, defaultValue);
		}
		return value;
	}

	public static boolean attributeValueAsBoolean(final String attributeValue, final boolean defaultValue) {
		boolean value = defaultValue;
		if (attributeValue != null && !attributeValue.trim().isEmpty()) {
			// Boolean.valueOf is true only for "true" in any case; "yes" or "1" give false, not
			// the default.
			value = Boolean.valueOf(attributeValue);
		}
		return value;
	}

	public static void setAttributeValueBoolean(final Map<String, String> attributes, final String attributeName, final boolean attributeValue) {
		final String value = String.valueOf(attributeValue);
		setAttributeValue(attributes, attributeName, value);
	}

	public static void setAttributeValueInteger(final Map<String, String> attributes, final String attributeName, final int attributeValue) {
		final String value = String.valueOf(attributeValue);
		setAttributeValue(attributes, attributeName, value);
	}

	public static void setAttributeValue(final Map<String, String> attributes, final String attributeName, final String attributeValue) {
		// A null map makes this a silent no-op. A null name or value is passed to put unchanged,
		// so its effect depends on the map type.
		if (attributes != null) {
			// Every write is printed to standard output by attribute name only; the value is not printed.
			System.out.println("setAttributeValue: " + attributeName);
			attributes.put(attributeName, attributeValue);
		}
	}

	public static int attributeValueAsInt(final String attributeValue, final int defaultValue) {
		int value = defaultValue;
		if (attributeValue != null && !attributeValue.trim().isEmpty()) {
			// Only null or blank text falls back. Surrounding spaces or non-digits throw
			// NumberFormatException, because Integer.valueOf does not trim.
			value = Integer.valueOf(attributeValue);
		}
		return value;
	}
}
