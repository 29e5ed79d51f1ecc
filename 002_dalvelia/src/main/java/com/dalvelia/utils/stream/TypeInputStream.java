package com.dalvelia.utils.stream;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads typed values in little or big endian order, and single bits, most significant first,
 * including Exp-Golomb codes as used in H.264. Reading whole bytes drops the bits left in the
 * current byte.
 */
public class TypeInputStream extends FilterInputStream {

	protected boolean isLe;
	protected int bits;
	protected int bitCnt;

	public TypeInputStream(InputStream in, boolean isLe) {
		super(in);
		this.isLe = isLe;
	}

	@Override
	public int read() throws IOException {
		bitCnt = 0;
		return super.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		bitCnt = 0;
		return super.read(b, off, len);
	}

	protected int readByte() throws IOException {
		int b = read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}

	public short readShort() throws IOException {
		int b0 = readByte();
		int b1 = readByte();
		return (short) (isLe ? (b1 << 8 | b0) : (b0 << 8 | b1));
	}

	/**
	 * One unsigned byte per element.
	 */
	public void readBytes(int[] vals) throws IOException {
		for (int i = 0; i < vals.length; i++) {
			vals[i] = readByte();
		}
	}

	public void readBytes(short[] vals) throws IOException {
		for (int i = 0; i < vals.length; i++) {
			vals[i] = (short) readByte();
		}
	}

	/**
	 * One unsigned short per element.
	 */
	public void readShorts(int[] vals) throws IOException {
		for (int i = 0; i < vals.length; i++) {
			vals[i] = readShort() & 0xFFFF;
		}
	}

	public int readBits(int n) throws IOException {
		int val = 0;
		for (int i = 0; i < n; i++) {
			if (bitCnt == 0) {
				bits = readByte();
				bitCnt = 8;
			}
			bitCnt--;
			val = (val << 1) | ((bits >> bitCnt) & 1);
		}
		return val;
	}

	/**
	 * Unsigned Exp-Golomb code: n leading zero bits, a one, then n bits, e.g. 00111 gives 6.
	 */
	public long readGolomb() throws IOException {
		int zeros = 0;
		while (readBits(1) == 0) {
			zeros++;
		}
		long val = 0;
		for (int i = 0; i < zeros; i++) {
			val = (val << 1) | readBits(1);
		}
		return (1L << zeros) - 1 + val;
	}

	/**
	 * Drops the bits left in the current byte.
	 */
	public void skipUnalignedBits() {
		bitCnt = 0;
	}
}
