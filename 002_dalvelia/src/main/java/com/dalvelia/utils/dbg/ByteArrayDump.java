package com.dalvelia.utils.dbg;

public class ByteArrayDump {

	/**
	 * Hex text of len bytes from off, 16 per line, e.g. "47 40 11 10".
	 */
	public static String dump(byte[] b, int off, int len) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < len; i++) {
			if (i > 0) {
				buf.append(i % 16 == 0 ? '\n' : ' ');
			}
			buf.append(String.format("%02X", b[off + i] & 0xFF));
		}
		return buf.toString();
	}
}
