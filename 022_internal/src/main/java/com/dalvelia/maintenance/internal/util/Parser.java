/*
 * Lazily builds one shared SAX parser, with external entity loading turned off where supported,
 * and hands it out through getParser.
 */
package com.dalvelia.maintenance.internal.util;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class Parser {
	protected static SAXParser sp;

	protected static void initParser() {
		if (sp != null)
			return;
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Keep external entities out of parsed documents; ignored where the parser lacks these features
		try {
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		} catch (Exception ignored) {
		}
		try {
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception ignored) {
		}
		try {
			// If creation fails, sp stays null, so getParser returns null and the next call tries
			// again.
			sp = spf.newSAXParser();
		} catch (Exception spe) {
			spe.printStackTrace();
		}
	}

	public static SAXParser getParser() {
		initParser();
		return sp;
	}
}
