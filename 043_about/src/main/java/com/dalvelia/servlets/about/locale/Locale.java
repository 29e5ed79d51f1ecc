/*
 * Translates tag-delimited keys in text using properties files loaded from the "locale/" classpath
 * folder. Its state is static and shared: tag delimiters, a current locale and HTML flag for the
 * short overloads, and a cache of one Properties per locale. replace scans the text for tags and
 * asks get for each key; get loads the locale through loadMain and loadModule and falls back once
 * to en_EN when a key is missing. localizeResourceName separately picks the most specific existing
 * variant of a file name. toLocale brings locales to language_COUNTRY form.
 */
package com.dalvelia.servlets.about.locale;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class Locale {

	private static final String DefaultLocale = "en_EN";
	private static final String ResourceFolder = "locale/";

	private static String tagStart = "$";
	private static String tagEnd = "$";
	private static String currentLocale = DefaultLocale;
	private static boolean isHtmlEnabled = true;
	/**
	 * Holds the module_locale keys already attempted, and it is added to before loading, so failed
	 * loads are not retried. map keeps one Properties per locale that every module merges into.
	 */
	private static ArrayList<String> loaded = new ArrayList<String>();
	private static final HashMap<String, Properties> map = new HashMap<String, Properties>();

	// =========================================================================
	// SET
	// =========================================================================

	public static void setTags(String tagStart, String tagEnd) {
		Locale.tagStart = tagStart;
		Locale.tagEnd = tagEnd;
	}

	public static final void setCurrentLocale(String currentLocale) {
		if (currentLocale == null || currentLocale.length() == 0) {
			currentLocale = DefaultLocale;
		}
		Locale.currentLocale = currentLocale;
	}

	public static void setHtmlEnabled(boolean isHtmlEnabled) {
		Locale.isHtmlEnabled = isHtmlEnabled;
	}

	// =========================================================================
	// GET
	// =========================================================================

	public static final String replace(String s) {
		return replace(currentLocale, isHtmlEnabled, s);
	}

	public static final String replace(String locale, boolean isHtmlEnabled, String s) {
		if (locale == null || locale.length() == 0) {
			locale = DefaultLocale;
		}
		// For example, "de" becomes "de_DE".
		locale = toLocale(locale);
		int si = 0;
		int ei = 0;
		while (si < s.length()) {
			// The search starts at ei, just past the last tag or inserted value, so inserted text
			// is never scanned again.
			si = s.indexOf(tagStart, ei);
			if (si == -1) {
				break;
			}
			// A start tag without an end tag makes the key run to the end of the text.
			ei = s.indexOf(tagEnd, si + tagStart.length());
			if (ei == -1) {
				ei = s.length();
			}
			// With "$" tags and s = "a $X$ b": si = 2, ei = 4, key "X"; if X maps to "yy", s
			// becomes "a yy b" and the next search starts at 4.
			String key = s.substring(si + tagStart.length(), ei);
			String val = get(locale, isHtmlEnabled, key);
			if (val != null) {
				s = s.substring(0, si) + val + s.substring(Math.min(ei + tagEnd.length(), s.length()));
				// continue right after the inserted value
				ei = si + val.length();
			} else {
				// An unknown key is left in place, and its closing delimiter is not reused as the
				// next opening delimiter.
				ei += tagEnd.length();
			}
		}
		return s;
	}

	public static final String get(String key) {
		return get(currentLocale, isHtmlEnabled, key);
	}

	public static final String get(String locale, boolean isHtmlEnabled, String key) {
		if (locale == null || locale.length() == 0) {
			locale = DefaultLocale;
		}
		locale = toLocale(locale);
		Properties props = loadMain(locale);
		String val = props.getProperty(key);
		if (val == null) {
			// The recursion stops at the default locale, where a missing key yields null.
			if ("en_EN".equals(locale)) {
				log("key '" + key + "' not found in default locale: " + DefaultLocale);
				return null;
			}
			log("key '" + key + "' not found in locale: " + locale + ", using default locale: "
					+ DefaultLocale);
			return get(DefaultLocale, isHtmlEnabled, key);
		}
		// In HTML mode, spaces become &nbsp; and the two characters backslash and n become <br>.
		if (isHtmlEnabled) {
			val = val.replace(" ", "&nbsp;");
			val = val.replace("\\n", "<br>");
			val = val.replace("\ufffd", "&auml;");
			val = val.replace("\ufffd", "&Auml;");
			val = val.replace("\ufffd", "&ouml;");
			val = val.replace("\ufffd", "&Ouml;");
			val = val.replace("\ufffd", "&uuml;");
			val = val.replace("\ufffd", "&Uuml;");
		}
		return val;
	}

	// =========================================================================
	// LOAD
	// =========================================================================

	private static final Properties loadMain(String locale) {
		return loadModule("MAIN", Locale.class, locale);
	}

	public static final Properties loadModule(String module, Class<?> clazz, String locale) {
		locale = toLocale(locale);
		String key = module + "_" + locale;
		// The cached Properties of the locale may already hold keys merged in by other modules.
		if (loaded.contains(key)) {
			return map.get(locale);
		}
		loaded.add(key);
		Properties props = map.get(locale);
		if (props == null) {
			map.put(locale, props = new Properties());
		}
		load(props, clazz, locale);
		return props;
	}

	private static final void load(Properties props, Class<?> clazz, String locale) {
		// Tries the full locale, then the language part: "de_AT" tries locale/de_AT.properties,
		// then locale/de.properties, and stops at the first found. If neither exists, an error is
		// printed and props stays as it was. The locale must contain an underscore.
		String[] locales = { locale, locale.substring(0, locale.indexOf('_')) };
		for (int i = 0; i < locales.length; i++) {
			String resName = ResourceFolder + locales[i] + ".properties";
			InputStream in = null;
			try {
				in = clazz.getClassLoader().getResourceAsStream(resName);
				if (in != null) {
					add(props, in);
					break;
				}
				log("resource not found: " + resName);
				if (i == locales.length - 1) {
					throw new Exception("no resource found for locale: " + locale);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try { in.close(); } catch (Exception e) { }
			}
		}
	}

	private static final void add(Properties dst, InputStream in) throws Exception {
		Properties src = new Properties();
		src.load(in);
		// putAll overwrites equal keys, so a later module's value wins within a locale.
		dst.putAll(src);
	}

	public static final String localizeResourceName(Class<?> clazz, String resName, String locale) {
		if (locale == null) {
			locale = "";
		}
		// For "help/guide.pdf" and "de_AT", the candidates are help/guide_de_AT.pdf,
		// help/guide_de.pdf, help/guide_en_EN.pdf and help/guide_.pdf, and then the plain name. An
		// empty locale gives only guide_.pdf and guide_en_EN.pdf.
		String[] locales = new String[4];
		int nLocales = 0;
		locales[nLocales++] = locale;
		if (locale.indexOf('_') != -1) {
			locales[nLocales++] = locale.substring(0, locale.indexOf('_'));
		}
		locales[nLocales++] = DefaultLocale;
		if (locale.length() > 0) {
			locales[nLocales++] = "";
		}
		int extInd = resName.lastIndexOf('.');
		String part1 = (extInd == -1 ? resName : resName.substring(0, extInd)) + "_";
		String part2 = extInd == -1 ? "" : resName.substring(extInd);
		ClassLoader cl = clazz.getClassLoader();
		for (int i = 0; i < nLocales; i++) {
			String resNameLocalized = part1 + locales[i] + part2;
			InputStream in = cl.getResourceAsStream(resNameLocalized);
			// The stream is opened only to test that the resource exists.
			if (in != null) {
				try { in.close(); } catch (Exception e) { }
				return resNameLocalized;
			}
		}
		return resName;
	}

	// =========================================================================
	// FUNCTIONS
	// =========================================================================

	public static final String toLocale(String locale) {
		if (locale.indexOf('_') != -1) {
			return locale;
		}
		// For example, "en" becomes "en_EN" and "de" becomes "de_DE".
		return locale + "_" + locale.toUpperCase();
	}

	// =========================================================================
	// DEBUG
	// =========================================================================

	private static final void log(Object o) {
		System.out.println(Locale.class.getSimpleName() + ": " + o);
	}

}
