package com.dalvelia.dicom.streams;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * chunks of byte arrays for the provided content lengths. Read access is provided.
 * This class is used to avoid stitching large buffers together.
 *
 */
public class ChunksInputStream extends InputStream {
	
	protected List<byte[]> chunks;
	/**
	 * Every chunk except the last must be exactly chunkSize bytes long, since positions are mapped
	 * to chunks by division.
	 */
	protected final int chunkSize;
	protected final long contentLength;
	
	/**
	 * pos is an int, so content beyond Integer.MAX_VALUE bytes cannot be reached.
	 */
	int pos = 0;

	/**
	 * Chunks MUST BE CHUNK BYTE[]
	 * @param chunks The list of chunks should each be of chunk size bytes
	 * @param chunkSize The number of bytes in each of the chunks
	 * @param contentLength The total length of the content in bytes
	 */
	public ChunksInputStream(List<byte[]> chunks, int chunkSize, long contentLength) {
		super();
		this.chunks = chunks;
		this.chunkSize = chunkSize;
		this.contentLength = contentLength;
	}


	@Override
	public int read() throws IOException {
		if(pos >= contentLength)
			return -1;

		int chunkOffset = pos / chunkSize;
		// With chunkSize 1024 and pos 2500, this reads chunk 2 at offset 452.
		int chunkIndex = pos - (chunkOffset * chunkSize);
		
		pos++;
		return chunks.get(chunkOffset)[chunkIndex] & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int readableBytes = b.length - off;
		readableBytes = Math.min(readableBytes, len);
		readableBytes = Math.min(readableBytes, (int)(contentLength - pos));
		readableBytes = Math.min(readableBytes, chunkSize);
		// Zero bytes requested or available both return -1, even when len is 0.
		if(readableBytes == 0)
			return -1;

		int chunkOffset = pos / chunkSize;
		int chunkIndex = pos - (chunkOffset * chunkSize);
		
		// Read first
		int firstLen = Math.min(chunkSize - chunkIndex, readableBytes);
		byte[] first = chunks.get(chunkOffset);

		System.arraycopy(first, chunkIndex, b, off, firstLen);
		// At most two chunks are touched, so a single read returns at most chunkSize bytes
		// and never spans more than one chunk boundary.
		if(firstLen < readableBytes) {
			int secondLen = readableBytes - firstLen;
			
			byte[] secondByt = chunks.get(chunkOffset + 1);
			System.arraycopy(secondByt, 0, b, off + firstLen, secondLen);
		}
		
		pos += readableBytes;
		
		return readableBytes;
	}

	@Override
	public long skip(long n) throws IOException {
		// No bounds check is made; skipping past the end makes later reads return -1.
		pos += n;
		return n;
	}

}
