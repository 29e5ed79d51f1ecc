package com.dalvelia.utils.stream;

import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads the byte arrays of an iterator as one stream.
 */
public class IteratorStream extends InputStream {

	protected Iterator<byte[]> itr;
	protected byte[] cur;
	protected int off;

	public IteratorStream(Iterator<byte[]> itr) {
		this.itr = itr;
	}

	/**
	 * False at the end of the data.
	 */
	protected boolean assure() {
		while (cur == null || off >= cur.length) {
			if (!itr.hasNext()) {
				return false;
			}
			cur = itr.next();
			off = 0;
		}
		return true;
	}

	@Override
	public int read() {
		if (!assure()) {
			return -1;
		}
		return cur[off++] & 0xFF;
	}

	@Override
	public int read(byte[] b, int o, int len) {
		if (len == 0) {
			return 0;
		}
		if (!assure()) {
			return -1;
		}
		int n = Math.min(len, cur.length - off);
		System.arraycopy(cur, off, b, o, n);
		off += n;
		return n;
	}
}
