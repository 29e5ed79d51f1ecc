package com.dalvelia.utils;

import java.nio.charset.StandardCharsets;

/**
 * Base64 of byte content (on java.util.Base64). Decoding skips line breaks and other characters
 * outside the alphabet.
 */
public class Base64 {

	public static byte[] encode(byte[] content) {
		return java.util.Base64.getEncoder().encode(content);
	}

	public static byte[] encodeToByte(byte[] content) {
		return encode(content);
	}

	/**
	 * Encodes the first len bytes behind the prefix, e.g. "data:image/png;base64," for a data URL.
	 */
	public static byte[] encode(String prefix, byte[] content, int len) {
		byte[] pre = prefix.getBytes(StandardCharsets.US_ASCII);
		byte[] enc = java.util.Base64.getEncoder().encode(java.util.Arrays.copyOf(content, len));
		byte[] ret = java.util.Arrays.copyOf(pre, pre.length + enc.length);
		System.arraycopy(enc, 0, ret, pre.length, enc.length);
		return ret;
	}

	public static byte[] decode(String base64) {
		return java.util.Base64.getMimeDecoder().decode(base64);
	}

	/**
	 * The decoded bytes are read as UTF-8 text.
	 */
	public static String decodeString(String base64) {
		return new String(decode(base64), StandardCharsets.UTF_8);
	}
}
