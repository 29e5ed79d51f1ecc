package com.dalvelia.utils.stream;

import java.io.InputStream;
import java.util.List;

/**
 * Reads a list of byte arrays as one stream, limited to a total length; mark and reset are
 * supported.
 */
public class FlexByteArrayInputStream extends InputStream {

	protected List<byte[]> chunks;
	protected long length;
	protected long pos;
	protected long markPos;
	// chunk index and offset within it of pos
	protected int chunk;
	protected int off;

	public FlexByteArrayInputStream(List<byte[]> chunks) {
		this(chunks, Long.MAX_VALUE);
	}

	/**
	 * Bytes behind maxLength are not read, e.g. the padding of the last chunk.
	 */
	public FlexByteArrayInputStream(List<byte[]> chunks, long maxLength) {
		this.chunks = chunks;
		long total = 0;
		for (int i = 0; i < chunks.size(); i++) {
			total += chunks.get(i).length;
		}
		this.length = Math.min(total, maxLength);
	}

	@Override
	public int read() {
		if (pos >= length) {
			return -1;
		}
		while (off >= chunks.get(chunk).length) {
			chunk++;
			off = 0;
		}
		pos++;
		return chunks.get(chunk)[off++] & 0xFF;
	}

	@Override
	public int read(byte[] b, int o, int len) {
		if (len == 0) {
			return 0;
		}
		if (pos >= length) {
			return -1;
		}
		int done = 0;
		while (done < len && pos < length) {
			byte[] c = chunks.get(chunk);
			if (off >= c.length) {
				chunk++;
				off = 0;
				continue;
			}
			int n = (int) Math.min(Math.min(len - done, c.length - off), length - pos);
			System.arraycopy(c, off, b, o + done, n);
			off += n;
			pos += n;
			done += n;
		}
		return done;
	}

	@Override
	public long skip(long n) {
		long to = Math.max(pos, Math.min(length, pos + n));
		long skipped = to - pos;
		seek(to);
		return skipped;
	}

	@Override
	public int available() {
		return (int) Math.min(Integer.MAX_VALUE, length - pos);
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public void mark(int readLimit) {
		markPos = pos;
	}

	@Override
	public void reset() {
		seek(markPos);
	}

	protected void seek(long to) {
		chunk = 0;
		off = 0;
		pos = to;
		long rest = to;
		while (chunk < chunks.size() && rest >= chunks.get(chunk).length) {
			rest -= chunks.get(chunk).length;
			chunk++;
		}
		// at the end chunk is behind the last one, which no read reaches
		off = (int) rest;
	}
}
