/*
 * Renders a JSONObject as text whose spacing and key order follow a layout string, in which "<"
 * and ">" enclose key names, connectors and nested layouts. format drives formatI, which writes
 * the leading text and hands one shared StringTokenizer to formatObject. formatObject recurses
 * into formatObject or formatArray for nested values. All of them consume tokens in the fixed
 * order the layout grammar prescribes.
 */
package com.dalvelia.renderer.tf.internal.fileformats;

import com.dalvelia.thirdparty.json.JSONUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

public class Formatter {

	public static String format(String lyt, JSONObject jsn) {
		// The output is re-parsed and compared with the input, so a layout that drops or alters
		// data yields the compact toString form instead.
		String formatted = formatI(lyt, jsn);
		JSONObject check = new JSONObject(formatted);
		boolean equal = JSONUtil.equals(jsn, check);
		if (!equal) {
			System.out.println("Formatting failed: " + jsn.toString());
			return jsn.toString();
		}
		return formatted;
	}
	
	private static String formatI(String lyt, JSONObject jsn) {
		StringBuilder out = new StringBuilder();
		// Returning the delimiters as tokens lets every method check for "<" and ">" and skip them
		// by count; the first token is the text before the first entry.
		StringTokenizer tok = new StringTokenizer(lyt, "<>", true);
		String head = tok.nextToken();
		out.append(head);
		formatObject(tok, jsn, out);
		return out.toString();
	}
	
	// Writes the object's keys in layout order; a "?" entry in the layout takes all keys not yet written.
	private static void formatObject(StringTokenizer tok, JSONObject jsn, StringBuilder out) {
		String end = null;
		Set<String> keys = new HashSet<String>();
		String deli = tok.nextToken();
		while ("<".equals(deli)) {
			String key = tok.nextToken();
			// A wildcard entry reads as "?", ">", separator text, "<", "?", ">", then the closing
			// text, so it must come last in its object.
			if (key.equals("?")) {
				tok.nextToken();
				String between = tok.nextToken();
				tok.nextToken();
				tok.nextToken(); // ?
				tok.nextToken(); // >
				boolean wasAdded = false;
				Iterator<String> keyItr = jsn.keys();
				while (keyItr.hasNext()) {
					String k = keyItr.next();
					if (!keys.contains(k)) {
						// The trailing text of the previous written entry is emitted only once
						// another key follows, so nothing dangles when the wildcard finds no
						// remaining keys.
						if (end != null) {
							out.append(end);
							end = null;
						}
						if (wasAdded) {
							out.append(between);
						}
						wasAdded = true;
						out.append(JSONObject.quote(k) + ":");
						formatValue(jsn.get(k), out);
					}
				}
				out.append(tok.nextToken());
				tok.nextToken(); // >
				return;
			} else if (!jsn.has(key)) {
				tok.nextToken();
				tok.nextToken();
				tok.nextToken();
				int depth = 1;
				while (depth > 0) {
					String t = tok.nextToken();
					if (t.equals("<")) {
						depth++;
					} else if (t.equals(">")) {
						depth--;
					}
				}
				tok.nextToken(); // ","
				deli = tok.nextToken();
				continue;
			}
			// The deferred trailing text is written here, just before the next present key.
			if (end != null) {
				out.append(end);
				end = null;
			}
			keys.add(key);
			Object value = jsn.get(key);
			out.append('"' + key + '"');
			tok.nextToken();
			String connector = tok.nextToken();
			out.append(connector);
			tok.nextToken();
			String next = tok.nextToken();
			if (next.contains("{")) {
				out.append(next);
				formatObject(tok, (JSONObject)value, out);
			} else if (next.contains("[")) {
				out.append(next);
				formatArray(tok, (JSONArray)value, out);
			} else {
				formatValue(value, out);
			}
			// The text after a value is held in end instead of being written, so that skipped keys
			// or an empty wildcard do not leave it behind.
			end = tok.nextToken();
			if (!tok.hasMoreTokens()) {
				out.append(end);
				return;
			}
			deli = tok.nextToken();
		}
		if (end != null) {
			out.append(end);
		}
	}

	private static void formatArray(StringTokenizer tok, JSONArray jsn, StringBuilder out) {
		// An array layout skips three tokens, takes the element separator, then skips three more
		// before the closing text.
		tok.nextToken();
		tok.nextToken();
		tok.nextToken();
		String deli = tok.nextToken();
		tok.nextToken();
		tok.nextToken();
		tok.nextToken();
		for (int i = 0; i < jsn.length(); i++) {
			// Elements are appended with their own string form, with the separator only between
			// them, so an empty array writes nothing before the closing text.
			out.append(jsn.get(i));
			if (i < jsn.length() - 1) {
				out.append(deli);
			}
		}
		out.append(tok.nextToken());
		tok.nextToken();
	}
	
	private static void formatValue(Object value, StringBuilder out) {
		if (value instanceof String) {
			out.append(JSONObject.quote((String)value));
		} else {
			out.append(value);
		}
	}

}
