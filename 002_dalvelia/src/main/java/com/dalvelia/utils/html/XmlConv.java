/*
 * Escapes and unescapes the five XML special characters (&, <, >, double and single quote) through
 * a lookup table built once in a static block. encode and decode work on whole strings.
 * encodeAndAppend writes the same escapes straight into a caller's builder.
 */
package com.dalvelia.utils.html;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class XmlConv {
	
	private static final HashMap<Character, String> table;

	static {
		table = new HashMap<Character, String>();
		table.put(new Character('&'), "&amp;");
		table.put(new Character('<'), "&lt;");
		table.put(new Character('>'), "&gt;");
		table.put(new Character('"'), "&quot;");
		table.put(new Character('\''), "&apos;");
	}

	public static String encode(String source) {
		if (source == null)
			return null;

		// Created only at the first character that needs escaping, so a string needing no change
		// is returned as the same object.
		StringBuffer encoded = null;
		char[] raw = source.toCharArray();
		int lastMatch = -1;
		int difference = 0;
		char c;
		for (int i = 0; i < raw.length; i++) {
			c = raw[i];
			if (table.containsKey(c)) {
				if (encoded == null)
					encoded = new StringBuffer(source.length());
				// Copies the run of plain characters since the previous match before the entity;
				// for "a<b", at i=1 the run "a" is copied, then "&lt;", and after the loop the
				// tail "b", giving "a&lt;b".
				difference = i - (lastMatch + 1);
				if (difference > 0)
					encoded.append(raw, lastMatch + 1, difference);
				encoded.append(table.get(c));
				lastMatch = i;
			}
		}
		if (encoded == null)
		{
			return source;
		}
		difference = raw.length - (lastMatch + 1);
		if (difference > 0)
			encoded.append(raw, lastMatch + 1, difference);
		return encoded.toString();
	}

	public static String decode(String source) {
		if (source == null)
			return null;
		
		if(source.indexOf('&') < 0)
		{
			return source;
		}
		
		String str = source;
		Iterator<Map.Entry<Character, String>> itr = table.entrySet().iterator();
		while(itr.hasNext())
		{
			Map.Entry<Character, String> e = itr.next();
			if(e.getKey().charValue() == '&')
				continue;
			str = str.replaceAll(e.getValue(), e.getKey().toString());
		}
		// &amp; is replaced last so that "&amp;lt;" decodes to "&lt;" rather than "<"; the entity
		// strings hold no regex metacharacters, so replaceAll matches them literally.
		str = str.replaceAll(table.get('&'), "&");
		
		return str;
	}

	public static final void encodeAndAppend(StringBuilder sb, String s)
	{
		if(s == null)
		{
			return;
		}
		
		char[] chars = s.toCharArray();
		int		n = chars.length;
		char	c;

		for(int i=0; i<n; ++i)
		{
			c = chars[i];

			if(c == '&')
			{
				sb.append("&amp;");
			}
			else if(c == '<')
			{
				sb.append("&lt;");
			}
			else if(c == '>')
			{
				sb.append("&gt;");
			}
			else if(c == '"')
			{
				sb.append("&quot;");
			}
			else if(c == '\'')
			{
				sb.append("&apos;");
			}
			else
			{
				sb.append(c);
			}
		}
	}
}
