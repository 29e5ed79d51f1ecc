package com.dalvelia.atna.message;

public class Code {
	/**
	 * Values are inserted unescaped, so callers must pass text without quotes or ampersands.
	 */
	public static String toString(String code, String schema, String meaning) {
		return "csd-code=\"" + code + "\" codeSystemName=\""+ schema + "\" originalText=\""+ meaning +"\"";
	}
	
	// Escapes a value for use in XML text or attributes; null stays null
	static String escape(String value) {
		if(value == null)
			return null;
		// The ampersand is replaced first so the entities added afterwards are not escaped again.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
