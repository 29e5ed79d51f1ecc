/*
 * Holds one signal channel: its name, sampling parameters and 16-bit samples decoded from a byte
 * buffer, plus a type derived from the name. init must run before the getters, and the view
 * helpers turn a time window in milliseconds into a sample range.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro;

public class Channel {
	public enum ChannelType {EEG, ECG, OTHER};

	private ChannelType type;
	private String name;
	private double sampleRate, sampleScale, sampleOffset;
	private int nSamples;
	private short[] samples;

	public void init(String name, double sampleRate, double sampleScale, double sampleOffset,
					 int nSamples, byte[] data, int off) {
		this.name = name;
		this.sampleRate = sampleRate;
		this.sampleScale = sampleScale;
		this.sampleOffset = sampleOffset;
		this.nSamples = nSamples;
		this.type = ChannelType.EEG;
		String nameUpper = name.toUpperCase();
		if( nameUpper.contains("ECG") || nameUpper.contains("EKG") )
			this.type = ChannelType.ECG;
		else if( nameUpper.contains("EMG")
				|| nameUpper.contains("MKR")
				|| nameUpper.contains("PNG")
				|| nameUpper.contains("RSH") )
			this.type = ChannelType.OTHER;
		setSamples(data, off);
	}

	public ChannelType getType() {
		return type;
	}

	public boolean isEeg() {
		if( type == ChannelType.EEG )
			return true;
		return false;
	}

	public boolean isEcg() {
		if( type == ChannelType.ECG )
			return true;
		return false;
	}

	public boolean isOther() {
		if( type == ChannelType.OTHER )
			return true;
		return false;
	}

	public String getName() {
		return name;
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

	public short[] getSamples() {
		return samples;
	}

	/**
	 * At 256 Hz, an offset of 1500 ms gives sample 384.
	 */
	public int getViewFirstSample(long viewOffMillis) {
		return (int) (getSampleRate() * (viewOffMillis / 1e3));
	}

	public int getViewSampleCount(long viewRangeMillis, int viewFirstSample) {
		// Two extra samples are included and the end is clamped to the last sample; at 256 Hz,
		// 10000 ms from sample 384 ends at 2946, giving 2563 samples when nSamples is 3000.
		int viewLastSample = viewFirstSample + (int) (getSampleRate() * (viewRangeMillis / 1e3)) + 2;
		if (viewLastSample >= nSamples)
			viewLastSample = nSamples - 1;
		return (viewLastSample - viewFirstSample) + 1;
	}

	private void setSamples(byte[] data, int off) {
		// The array is reused when it is large enough, so it can be longer than nSamples. data
		// must hold 2*nSamples bytes from off.
		if( samples == null || samples.length < nSamples )
			samples = new short[nSamples];
		for(int i=off, si=0; si < nSamples; si++, i+=2) {
			int lo = data[i+0], hi = data[i+1];
			// Little-endian and signed: the high byte keeps its sign and the low byte is masked,
			// so the bytes FE, FF give -2.
			int val = (hi << 8) | (lo & 0xFF);
			samples[si] = (short)val;
		}
	}

}
