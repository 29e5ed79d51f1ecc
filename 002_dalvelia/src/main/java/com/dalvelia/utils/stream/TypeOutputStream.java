package com.dalvelia.utils.stream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes typed values in little or big endian order.
 */
public class TypeOutputStream extends FilterOutputStream {

	protected boolean isLe;

	public TypeOutputStream(OutputStream out, boolean isLe) {
		super(out);
		this.isLe = isLe;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	protected void writeValue(long val, int bytes) throws IOException {
		for (int i = 0; i < bytes; i++) {
			int shift = 8 * (isLe ? i : bytes - 1 - i);
			out.write((int) (val >> shift));
		}
	}

	public void writeShort(short val) throws IOException {
		writeValue(val, 2);
	}

	public void writeInt(int val) throws IOException {
		writeValue(val, 4);
	}

	public void writeLong(long val) throws IOException {
		writeValue(val, 8);
	}

	/**
	 * The characters as bytes, without length or terminator.
	 */
	public void writeStr(String str) throws IOException {
		out.write(str.getBytes(StandardCharsets.ISO_8859_1));
	}
}
