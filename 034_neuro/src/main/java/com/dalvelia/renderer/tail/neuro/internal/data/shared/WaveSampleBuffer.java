/*
 * Holds one channel's samples as raw bytes, two bytes per sample, along with rate, scale and
 * offset values and a write cursor counted in samples. init sets the metadata, resets the cursor
 * and sizes storage through alloc, which keeps the existing array when it is large enough. Because
 * of that, buf.length can exceed getByteCount. append copies another buffer's samples at the
 * cursor and advances it, and createClone makes an independent copy.
 */
package com.dalvelia.renderer.tail.neuro.internal.data.shared;

public class WaveSampleBuffer
{
	private String channelName;
	private double sampleRate;
	private double sampleScale;
	private double sampleOffset;
	private int nSamples;
	private int nBytes;
	private int writePosSamples;
	private byte[] buf;
	
	public String getChannelName() {
		return channelName;
	}

	public double getSampleRate() {
		return sampleRate;
	}

	public double getSampleScale() {
		return sampleScale;
	}

	public double getSampleOffset() {
		return sampleOffset;
	}

	public int getSampleCount() {
		return nSamples;
	}

	public int getByteCount() {
		return nBytes;
	}
	
	public byte[] getBuffer() {
		return buf;
	}

	public void init(String channelName, double sampleRate, double sampleScale, double sampleOffset, int nSamples)
	{
		this.channelName = channelName;
		this.sampleRate = sampleRate;
		this.sampleScale = sampleScale;
		this.sampleOffset = sampleOffset;
		writePosSamples = 0;
		alloc(nSamples);
	}
	
	/**
	 * Reuses the array when it fits: init with 1000 samples allocates 2000 bytes, and a later init
	 * with 500 sets nBytes to 1000 but keeps the 2000-byte array.
	 */
	private void alloc(int nSamples)
	{
		this.nSamples = nSamples;
		nBytes = nSamples * 2;
		if (buf == null || buf.length < nBytes)
			buf = new byte[nBytes];
	}
	
	public void resetWritePos()
	{
		writePosSamples = 0;
	}
	
	public int getWritePosSamples() {
		return writePosSamples;
	}
	
	/**
	 * Byte offset is samples times two, so a cursor at 300 samples points at byte 600.
	 */
	public int getWritePosBytes() {
		return writePosSamples * 2;
	}
	
	public void incWritePosSamples(int nSamplesWritten)
	{
		writePosSamples += nSamplesWritten;
	}
	
	/**
	 * Copies src's full sample count, not its write position; this buffer needs getWritePosBytes()
	 * + src's byte count within buf.length, or arraycopy throws IndexOutOfBoundsException.
	 */
	public void append(WaveSampleBuffer src)
	{
		int nSamples = src.getSampleCount();
		System.arraycopy(src.buf, 0, buf, getWritePosBytes(), nSamples * 2);
		incWritePosSamples(nSamples);
	}

	/**
	 * The copy gets a new array of exactly nBytes with the cursor back at zero, so writes to
	 * either buffer do not affect the other.
	 */
	public WaveSampleBuffer createClone()
	{
		WaveSampleBuffer clone = new WaveSampleBuffer();
		clone.channelName = channelName;
		clone.sampleRate = sampleRate;
		clone.sampleScale = sampleScale;
		clone.sampleOffset = sampleOffset;
		clone.nSamples = nSamples;
		clone.nBytes = nBytes;
		clone.writePosSamples = 0;
		clone.buf = new byte[clone.nBytes];
		System.arraycopy(buf, 0, clone.buf, 0, clone.nBytes);
		return clone;
	}
}
