package com.dalvelia.web.lib.shared.client.codec;

import java.nio.charset.StandardCharsets;

/**
 * Base64 (RFC 4648, with padding) for the client; strings are taken as UTF-8.
 */
public class Base64 {

	protected static final char[] Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	public static String encodeString(String text) {
		return new String(encodeToByte(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
	}

	public static String decodeString(String encoded) {
		return new String(decode(encoded), StandardCharsets.UTF_8);
	}

	/**
	 * The Base64 text of the data as ASCII bytes.
	 */
	public static byte[] encodeToByte(byte[] data) {
		byte[] out = new byte[(data.length + 2) / 3 * 4];
		int o = 0;
		for (int i = 0; i < data.length; i += 3) {
			int b = (data[i] & 0xff) << 16;
			if (i + 1 < data.length)
				b |= (data[i + 1] & 0xff) << 8;
			if (i + 2 < data.length)
				b |= data[i + 2] & 0xff;
			out[o++] = (byte) Alphabet[(b >> 18) & 0x3f];
			out[o++] = (byte) Alphabet[(b >> 12) & 0x3f];
			out[o++] = (byte) (i + 1 < data.length ? Alphabet[(b >> 6) & 0x3f] : '=');
			out[o++] = (byte) (i + 2 < data.length ? Alphabet[b & 0x3f] : '=');
		}
		return out;
	}

	/**
	 * Characters outside the alphabet (line breaks, padding) are skipped.
	 */
	public static byte[] decode(String encoded) {
		byte[] buf = new byte[encoded.length() * 3 / 4];
		int len = 0;
		int bits = 0;
		int count = 0;
		for (int i = 0; i < encoded.length(); i++) {
			int v = value(encoded.charAt(i));
			if (v < 0)
				continue;
			bits = (bits << 6) | v;
			if (++count == 4) {
				buf[len++] = (byte) (bits >> 16);
				buf[len++] = (byte) (bits >> 8);
				buf[len++] = (byte) bits;
				bits = 0;
				count = 0;
			}
		}
		if (count == 3) {
			buf[len++] = (byte) (bits >> 10);
			buf[len++] = (byte) (bits >> 2);
		} else if (count == 2) {
			buf[len++] = (byte) (bits >> 4);
		}
		byte[] out = new byte[len];
		System.arraycopy(buf, 0, out, 0, len);
		return out;
	}

	protected static int value(char c) {
		if (c >= 'A' && c <= 'Z')
			return c - 'A';
		if (c >= 'a' && c <= 'z')
			return c - 'a' + 26;
		if (c >= '0' && c <= '9')
			return c - '0' + 52;
		if (c == '+')
			return 62;
		if (c == '/')
			return 63;
		return -1;
	}
}
