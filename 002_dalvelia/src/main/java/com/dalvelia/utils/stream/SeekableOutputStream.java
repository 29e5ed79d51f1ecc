package com.dalvelia.utils.stream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Keeps everything written in memory, so a writer can go back (seek) and overwrite bytes written
 * before. flush and close pass the bytes not yet passed on to the target stream, which may be set
 * (or replaced) later; with no target nothing is passed on yet.
 */
public class SeekableOutputStream extends OutputStream {

	protected OutputStream out;
	protected byte[] buf = new byte[4096];
	protected int size;
	protected int pos;
	protected int flushed;

	public SeekableOutputStream(OutputStream out) {
		this.out = out;
	}

	public void setOutputStream(OutputStream out) {
		this.out = out;
	}

	public long getPos() {
		return pos;
	}

	/**
	 * The next write goes to pos; seeking behind the end fills the gap with 0.
	 */
	public void seek(long pos) {
		ensure((int) pos);
		this.pos = (int) pos;
		size = Math.max(size, this.pos);
	}

	protected void ensure(int cap) {
		if (cap > buf.length) {
			buf = Arrays.copyOf(buf, Math.max(cap, buf.length * 2));
		}
	}

	@Override
	public void write(int b) {
		ensure(pos + 1);
		buf[pos++] = (byte) b;
		size = Math.max(size, pos);
	}

	@Override
	public void write(byte[] b, int off, int len) {
		ensure(pos + len);
		System.arraycopy(b, off, buf, pos, len);
		pos += len;
		size = Math.max(size, pos);
	}

	@Override
	public void flush() throws IOException {
		if (out == null) {
			return;
		}
		out.write(buf, flushed, size - flushed);
		flushed = size;
		out.flush();
	}

	@Override
	public void close() throws IOException {
		flush();
		if (out != null) {
			out.close();
		}
	}
}
