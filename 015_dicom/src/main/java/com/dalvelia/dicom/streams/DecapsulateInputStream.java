package com.dalvelia.dicom.streams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Strips away the FFFE decapsulation within a stream and provides continues stream of just the contents.
 * This means that given a encapsulated stream the files length cannot be clearly derived.
 * The EOF headers allows for properly detecting the end of the stream.
 */
public class DecapsulateInputStream extends FilterInputStream {

	/**
	 * 0 means the next header must be read, a positive value means bytes are left in the current
	 * fragment, and -1 means the end marker was seen.
	 */
	protected int contentBytesLeft = 0;
	protected byte[] fragBuf = new byte[4];

	public DecapsulateInputStream(InputStream in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		if(contentBytesLeft <= 0)
			moveToContent();
		
		if(contentBytesLeft <= 0)
			return -1;

		contentBytesLeft--;
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// TODO Optimize
		for(int i = 0; i < len; i++) {
			int r = read();
			if(r < 0)
				return i > 0 ? i : -1;
			
			b[off + i] = (byte)(0xFF & r);
		}
		
		return len;
	}

	/**
	 * Move to the first byte of the actual contents
	 * @throws IOException 
	 */
	protected void moveToContent() throws IOException {
		// Zero-length fragments are skipped by looping until content is found or the end is
		// reached.
		while(contentBytesLeft == 0) {
			
			// Next header
			in.read(fragBuf);
			
			// End of stream
			if(isEofHeader(fragBuf)) {
				// Consumes the 4-byte length that follows the end marker.
				in.read(fragBuf);
				contentBytesLeft = -1;
				continue;
			}
			
			if(isFraqHeader(fragBuf)) {
				in.read(fragBuf);
				contentBytesLeft = getFraqLength(fragBuf);
				continue;
			}
			
			throw new RuntimeException("Unexpected header");
		}
	}

	private static boolean isFraqHeader(byte[] header) {
		// Tag bytes are little endian: FE FF 00 E0 is the item tag (FFFE,E000).
		if((0xFF & header[1]) == 0xFF && (0xFF & header[0]) == 0xFE)
			if((0xFF & header[3]) == 0xE0 && (0xFF & header[2]) == 0)
				return true;
		
		return false;
	}

	private static boolean isEofHeader(byte[] header) {
		// FE FF DD E0 is the sequence delimiter tag (FFFE,E0DD).
		if((0xFF & header[1]) == 0xFF && (0xFF & header[0]) == 0xFE)
			if((0xFF & header[3]) == 0xE0 && (0xFF & header[2]) == 0xDD)
				return true;
		
		return false;
	}

	private static int getFraqLength(byte[] header) {
		// A little-endian 32-bit length; bytes 10 00 00 00 give 16.
		return ((0xFF&header[0]) << 0) +
				((0xFF&header[1]) << 8) +
				((0xFF&header[2]) << 16) +
				((0xFF&header[3]) << 24);
	}

}
