package com.dalvelia.utils.stream;

import java.io.ByteArrayOutputStream;

/**
 * Growing in-memory output.
 */
public class FlexByteArrayOutputStream extends ByteArrayOutputStream {

	/**
	 * A copy of all bytes written so far.
	 */
	public byte[] getBytes() {
		return toByteArray();
	}
}
