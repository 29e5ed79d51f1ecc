package com.dalvelia.utils.itr;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Splits a multipart stream at each occurrence of the boundary. Each part is handed out as an
 * iterator of byte arrays of at most bufSize bytes. The rest of a boundary line (CRLF, or "--" and
 * CRLF after the closing one) and the CRLF in front of a boundary belong to the boundary, not to a
 * part. The piece in front of the first boundary and the one behind the closing boundary are
 * parts as well, mostly empty. A part not read to its end is skipped by the next call to next.
 */
public class StreamIterator implements Iterator<Iterator<byte[]>> {

	protected InputStream in;
	protected byte[] boundary;
	protected int bufSize;

	// bytes read ahead and not handed out yet
	protected byte[] buf;
	protected int len;
	protected boolean eof;

	protected Part part;
	protected boolean done;

	public StreamIterator(InputStream in, String boundary, int bufSize) {
		this.in = in;
		this.boundary = boundary.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		this.bufSize = bufSize;
		this.buf = new byte[bufSize + this.boundary.length + 2];
	}

	@Override
	public boolean hasNext() {
		if (part != null) {
			while (part.hasNext()) {
				part.next();
			}
			part = null;
		}
		return !done;
	}

	@Override
	public Iterator<byte[]> next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return part = new Part();
	}

	protected class Part implements Iterator<byte[]> {

		protected byte[] chunk;
		protected boolean end;

		@Override
		public boolean hasNext() {
			if (chunk == null && !end) {
				chunk = nextChunk();
			}
			return chunk != null;
		}

		@Override
		public byte[] next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			byte[] ret = chunk;
			chunk = null;
			return ret;
		}

		/**
		 * The next piece of data of this part, or null at its end.
		 */
		protected byte[] nextChunk() {
			try {
				while (true) {
					fill();
					int idx = indexOf();
					if (idx >= 0) {
						int to = idx;
						if (to >= 2 && buf[to - 2] == '\r' && buf[to - 1] == '\n') {
							to -= 2;
						}
						byte[] ret = Arrays.copyOf(buf, to);
						consume(idx + boundary.length);
						skipLine();
						end = true;
						return ret.length > 0 ? ret : null;
					}
					if (eof) {
						byte[] ret = Arrays.copyOf(buf, len);
						consume(len);
						end = true;
						done = true;
						return ret.length > 0 ? ret : null;
					}
					// hold back what may be the start of a boundary (and its CRLF)
					int keep = boundary.length + 1;
					if (len > keep) {
						byte[] ret = Arrays.copyOf(buf, len - keep);
						consume(len - keep);
						return ret;
					}
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	protected void fill() throws IOException {
		while (!eof && len < buf.length) {
			int n = in.read(buf, len, buf.length - len);
			if (n < 0) {
				eof = true;
			} else {
				len += n;
			}
		}
	}

	protected int indexOf() {
		outer:
		for (int i = 0; i + boundary.length <= len; i++) {
			for (int j = 0; j < boundary.length; j++) {
				if (buf[i + j] != boundary[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	protected void consume(int n) {
		System.arraycopy(buf, n, buf, 0, len - n);
		len -= n;
	}

	/**
	 * Drops the bytes up to and including the next LF.
	 */
	protected void skipLine() throws IOException {
		while (true) {
			fill();
			for (int i = 0; i < len; i++) {
				if (buf[i] == '\n') {
					consume(i + 1);
					return;
				}
			}
			consume(len);
			if (eof) {
				return;
			}
		}
	}
}
