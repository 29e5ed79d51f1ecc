package com.dalvelia.utils.servlets;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Turns back into bytes a binary upload that a browser sent as text (one character per byte,
 * 0..255) and so encoded in UTF-8: a two byte sequence 110xxxxx 10yyyyyy gives the byte xxxxxyyyyyy.
 */
public class UTF8toBinary extends InputStream {

	protected InputStream in;

	public UTF8toBinary(InputStream in) {
		this.in = new BufferedInputStream(in);
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		if (b < 0x80) {
			return b;
		}
		int b2 = in.read();
		if (b2 < 0) {
			throw new IOException("UTF-8 sequence cut off.");
		}
		return ((b & 0x1F) << 6 | (b2 & 0x3F)) & 0xFF;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
