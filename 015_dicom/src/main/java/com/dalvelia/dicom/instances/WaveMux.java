/*
 * Holds the interleaved sample frames of one waveform multiplex group in byte chunks of 60 seconds
 * each and reads them back. The constructor derives the frame stride from the channel sequence and
 * the chunk size from the stride and the sampling frequency. The add methods append chunks and
 * count valid bytes. Both write methods turn a byte offset into chunk index offset / chunkSize and
 * position offset % chunkSize.
 */
package com.dalvelia.dicom.instances;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;

public class WaveMux {

	/**
	 * Seconds per chunk, so chunkSize is always a whole number of frames and no frame spans two
	 * chunks.
	 */
	private final static int ChunkSizeInSeconds = 60; 
	
	protected int sampleStrideBytes;
	protected int chunkSize;

	protected SampleInterpretation sI;
	protected int bitsAllocated;
	
	protected enum SampleInterpretation {
		SS, US, UK;
		public static SampleInterpretation resolve(String val) {
			if ("SS".equals(val))
				return SS;
			if ("US".equals(val))
				return US;
			return UK;
		}
	}
	
	protected long validBytes = 0; 
	protected List<byte[]> muxData;
	
	public WaveMux(DicomObject objMux, int cntSampl) {
		int frqSampl = (int)objMux.getDouble(0x003a001a);
		if (frqSampl <= 0)
			throw new IllegalArgumentException("Invalid sampling frequency: " + frqSampl);
		DicomElement seqCha = objMux.get(0x003a0200);
		long strideBytes = 0;
		for (int i = 0; i < seqCha.countItems(); i++) {
			DicomObject objCha = seqCha.getDicomObject(i);
			int bitsStored = objCha.getInt(0x003a021a);
			if ((bitsStored <= 0) || (bitsStored > Integer.MAX_VALUE - 7))
				throw new IllegalArgumentException("Invalid bits stored: " + bitsStored);
			// Each channel sample occupies the waveform bits allocated (the bits stored when that
			// is absent), rounded up to whole bytes, e.g. 16 bits allocated takes 2 bytes even
			// when only 8 bits are stored.
			int bytesStored = (objMux.getInt(0x54001004, bitsStored) + 7) / 8; 
			strideBytes += bytesStored;
			if (strideBytes > Integer.MAX_VALUE)
				throw new IllegalArgumentException("Invalid sample stride: " + strideBytes);
		}
		if (strideBytes <= 0)
			throw new IllegalArgumentException("Invalid sample stride: " + strideBytes);
		this.sampleStrideBytes = (int)strideBytes;
		// Example: two 16-bit channels give stride 4, and at 256 Hz the chunk is 4 * 256 * 60 =
		// 61440 bytes.
		long chunk = strideBytes * frqSampl * ChunkSizeInSeconds;
		if (chunk > Integer.MAX_VALUE)
			throw new IllegalArgumentException("Invalid chunk size: " + chunk);
		this.chunkSize = (int)chunk;
		// Initial list capacity is the number of whole chunks in cntSampl samples plus one: 30000
		// samples at 256 Hz give 30000 / 15360 = 1, so 2. Negative counts give 1.
		long capacity = (Math.max(0, cntSampl) / ((long)frqSampl * ChunkSizeInSeconds)) + 1;
		muxData = new ArrayList<byte[]>((int)capacity);
		this.sI = SampleInterpretation.resolve(objMux.getString(0x54001006));
		this.bitsAllocated = objMux.getInt(0x54001004, 16);
	}
	
	public int getSampleStrideBytes() {
		return sampleStrideBytes;
	}

	public int getChunkSize() {
		return chunkSize;
	}
	
	/**
	 * Counts only validBytes, so a partly filled chunk adds less than chunkSize.
	 */
	public void add(byte[] chunk, int validBytes) {
		muxData.add(chunk);
		this.validBytes += validBytes;
	}
	
	public void add(int validBytes) {
		this.validBytes += validBytes;
	}
	
	public long getAvailableSamples() {
		// Only complete frames count: 10000 valid bytes with stride 4 give 2500.
		return validBytes / sampleStrideBytes;
	}
	
	/**
	 * Copies one channel's samples into out as two little-endian bytes each and returns how many
	 * were copied, so out needs 2 * sampleLength bytes from outOffsetBytes on. Only 16-bit SS or
	 * US data are handled, and any other layout throws.
	 */
	public int write(EegChannel channel, long sampleOffset, long sampleLength, byte[] out, int outOffsetBytes) {
		long off = channel.getSampleOffsetBytes() + sampleOffset * sampleStrideBytes;
		int bitsStored = channel.getBitsStored();
		
		int o = outOffsetBytes;
		if ((sI == SampleInterpretation.SS) && (bitsAllocated == 16) && (bitsStored == 16)) {
			int i = 0;
			while (i < sampleLength) {
				byte[] samples = muxData.get((int)(off / chunkSize));
				int c = (int)(off % chunkSize);
				// Steps one frame at a time through the current chunk. At the chunk's end the
				// outer loop fetches the next chunk at the same position within the frame.
				while ((i < sampleLength) && (c < chunkSize)) {
					out[o++] = samples[c];
					out[o++] = samples[c+1];
					i++;
					c += sampleStrideBytes;
					off += sampleStrideBytes;
				}
			}		
			return i;
		}
		else if ((sI == SampleInterpretation.US) && (bitsAllocated == 16) && (bitsStored == 16)) {
			int i = 0;
			while (i < sampleLength) {
				byte[] samples = muxData.get((int)(off / chunkSize));
				int c = (int)(off % chunkSize);
				while ((i < sampleLength) && (c < chunkSize)) {
					int val = (((samples[c+1] & 0xff) << 8) | (samples[c] & 0xff));
					// Moves unsigned values into the signed range: 32768 becomes 0, and 0 becomes
					// -32768, written as bytes 0x00, 0x80.
					val -= 32768;
					out[o++] = (byte)((val >> 0) & 0xff);
					out[o++] = (byte)((val >> 8) & 0xff);
					i++;
					c += sampleStrideBytes;
					off += sampleStrideBytes;
				}
			}		
			return i;
		}
		else {
			throw new RuntimeException("NOT IMPL: "+sI+" bitsAllocated "+bitsAllocated+" bitsStored "+bitsStored);
		}
	}
	
	/**
	 * Copies raw bytes across chunk boundaries and returns the count. With 61440-byte chunks,
	 * offset 61000 and length 1000 write 440 bytes from chunk 0 and then 560 from the start of
	 * chunk 1.
	 */
	public int write(long byteOffset, long byteLength, OutputStream out) throws IOException {
		int i = 0;
		while (byteLength > 0) {
			int idx = (int)(byteOffset / chunkSize);
			int off = (int)(byteOffset % chunkSize);
			int len = (int)Math.min(byteLength, (chunkSize - off));
			byte[] samples = muxData.get(idx);
			out.write(samples, off, len);
			byteLength -= len;
			byteOffset += len;
			i += len;
		}
		return i;
	}
}
