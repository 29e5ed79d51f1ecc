package com.dalvelia.utils.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the reads on a stream and the time spent in them.
 */
public class PerformanceTraceInputStream extends FilterInputStream {

	protected long spentNs;
	protected long singleAccesses;
	protected long bufferAccesses;

	public PerformanceTraceInputStream(InputStream in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		long t = System.nanoTime();
		try {
			return super.read();
		} finally {
			spentNs += System.nanoTime() - t;
			singleAccesses++;
		}
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		long t = System.nanoTime();
		try {
			return super.read(b, off, len);
		} finally {
			spentNs += System.nanoTime() - t;
			bufferAccesses++;
		}
	}

	public long getSpentTimeMs() {
		return spentNs / 1000000;
	}

	public long getSingleAccesses() {
		return singleAccesses;
	}

	public long getBufferAccesses() {
		return bufferAccesses;
	}
}
