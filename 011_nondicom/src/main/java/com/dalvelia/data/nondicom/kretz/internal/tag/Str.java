/*
 * Decodes a tag's value as text in the platform default charset and prints its length, a label for
 * unnamed tags, and the text.
 */
package com.dalvelia.data.nondicom.kretz.internal.tag;

import com.dalvelia.data.nondicom.kretz.internal.KretzTag;

public class Str extends KretzTag {

	public Str(String tagName) {
		super(tagName);
	}

	@Override
	public Object create(byte[] buff, int from, int to) {
		// The last byte of the range is dropped, so 6 bytes decode as 5.
		return new String(buff, from, to-from-1); // skip last byte
	}

	@Override
	public String format(int[] code, Object obj) {
		String s = (String) obj;
		String format = tagName != null ? "" : "STRING      ";
		return super.format(code, obj) + formatLength(s.length()) + format + s;
	}

}
