// Stand-in for the dcm4che2 class org.dcm4che2.data.SpecificCharacterSet, written for this
// project: the character set named by Specific Character Set (0008,0005), PS3.3 C.12.1.1.2.
package org.dcm4che2.data;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class SpecificCharacterSet {

	/** No (0008,0005): the default repertoire, read as its superset ISO 8859-1. */
	static final SpecificCharacterSet DEFAULT = new SpecificCharacterSet(StandardCharsets.ISO_8859_1);

	/** Defined terms (without the "ISO_IR " / "ISO 2022 IR " prefix) and their Java charsets. */
	private static final String[][] CHARSETS = { { "6", "US-ASCII" }, { "100", "ISO-8859-1" },
			{ "101", "ISO-8859-2" }, { "109", "ISO-8859-3" }, { "110", "ISO-8859-4" },
			{ "144", "ISO-8859-5" }, { "127", "ISO-8859-6" }, { "126", "ISO-8859-7" },
			{ "138", "ISO-8859-8" }, { "148", "ISO-8859-9" }, { "13", "Shift_JIS" },
			{ "87", "ISO-2022-JP" }, { "166", "TIS-620" }, { "149", "ISO-2022-KR" },
			{ "192", "UTF-8" }, { "GB18030", "GB18030" }, { "GBK", "GBK" } };

	private final Charset charset;

	private SpecificCharacterSet(Charset charset) {
		this.charset = charset;
	}

	/**
	 * The character set of the values of (0008,0005); with code extensions the first named set is
	 * taken, unknown terms give the default.
	 */
	static SpecificCharacterSet valueOf(String[] terms) {
		for (int i = 0; terms != null && i < terms.length; i++) {
			String t = terms[i].trim().replace("ISO 2022 IR ", "").replace("ISO_IR ", "");
			for (String[] cs : CHARSETS)
				if (cs[0].equals(t) && Charset.isSupported(cs[1]))
					return new SpecificCharacterSet(Charset.forName(cs[1]));
		}
		return DEFAULT;
	}

	String decode(byte[] b) {
		return new String(b, charset);
	}

	byte[] encode(String s) {
		return s.getBytes(charset);
	}
}
