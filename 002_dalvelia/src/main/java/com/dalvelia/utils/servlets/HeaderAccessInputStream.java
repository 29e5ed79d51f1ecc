package com.dalvelia.utils.servlets;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads the first bytes of a stream ahead, so they can be checked before the whole stream,
 * header included, is read.
 */
public class HeaderAccessInputStream extends PushbackInputStream {

	protected byte[] header;

	/**
	 * A stream shorter than headerSize leaves the rest of the header 0.
	 */
	public HeaderAccessInputStream(InputStream in, int headerSize) throws IOException {
		super(in, headerSize);
		header = new byte[headerSize];
		int len = in.readNBytes(header, 0, headerSize);
		unread(header, 0, len);
	}

	public byte[] getHeader() {
		return header;
	}
}
