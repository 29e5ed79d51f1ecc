/*
 * Reads one multiplex group of a waveform item: its time offset, sampling frequency and channels,
 * plus the byte layout of each sample frame. Sample data is not held here. It is looked up by
 * index in the instance's pixel container each time it is needed, so availability and writes
 * follow the data as it arrives.
 */
package com.dalvelia.dicom.instances;

import com.dalvelia.dicom.IEegInstance;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;

/**
 * Access to a single Multiplex Group of a WaveformSequence.
 *
 */
public class EegMultiplexGroup
{
	protected IEegInstance inst;
	protected DicomObject objMux;

	protected int idx;
	protected List<EegChannel>	channels;
	protected int		sampleStrideBytes;
	protected double	offsetMillis;
	protected double	samplingFreq;
	protected long		firstSampleMillis;


	public EegMultiplexGroup(IEegInstance inst, DicomObject objMux, int idx, long acquisitionTimeOffsetMillis)
	{
		this.inst = inst;
		this.objMux = objMux;
		this.idx = idx;
		// The group start is the 0x00181068 value shifted by the instance's acquisition offset.
		offsetMillis= objMux.getDouble(0x00181068) + acquisitionTimeOffsetMillis;
		samplingFreq= objMux.getDouble(0x003A001A);

		double msPerSample = 1000.0/samplingFreq;
		firstSampleMillis = Long.MAX_VALUE;
		sampleStrideBytes = 0;
		DicomElement seqCha = objMux.get(0x003A0200);
		channels = new ArrayList<EegChannel>(seqCha.countItems());
		for (int i=0; i<seqCha.countItems(); i++)
		{
			DicomObject objCha = seqCha.getDicomObject(i);
			// The waveform bits allocated (else the bits stored) are rounded up to whole bytes,
			// e.g. 12 bits gives 2 and 16 gives 2.
			int bytesStored = (objMux.getInt(0x54001004, objCha.getInt(0x003A021A))+7)/8;
			// Each channel gets the running byte total as its position in the frame, so three
			// 16-bit channels sit at bytes 0, 2 and 4 with a stride of 6.
			EegChannel channel = new EegChannel(this,objCha,sampleStrideBytes, msPerSample, i);
			// Takes the earliest channel offset, rounded; the loop end then moves it by the group
			// offset.
			if (channel.getOffsetMillis() < firstSampleMillis)
				firstSampleMillis = (long)(channel.getOffsetMillis() + 0.5);
			channels.add(channel);
			sampleStrideBytes += bytesStored;
		}
		firstSampleMillis += offsetMillis;
	}

	public DicomObject getDicomObject()		{ return objMux; }
	public long getAvailableSamples()		{ return getMultiplexData().getAvailableSamples(); }
	public long getFirstSampleMillis()		{ return firstSampleMillis; }
	public long getLastAvailableSampleMillis()	{ return (long)(offsetMillis + samples2millis(getMultiplexData().getAvailableSamples()) + 0.5); }
	public long getLastSampleMillis()
	{
		// Without a sample count in 0x003A0010 the end is unknown and -1 is returned; 500 samples
		// at 250 Hz from offset 0 end at 2000.
		int sampleCount = objMux.getInt(0x003A0010,-1);
		long lastSampleMillis;
		if (sampleCount >= 0)
			lastSampleMillis = (long)(offsetMillis+sampleCount*(1000.0/samplingFreq));
		else
			lastSampleMillis = -1;
		return lastSampleMillis;
	}

	public double getOffsetMillis()			{ return offsetMillis;  }
	public double getSamplingFrequency()	{ return samplingFreq; }

	/**
	 * Rounds half up: 1000 ms at 250 Hz is 250 samples.
	 */
	public long millis2samples(long millis)	{ return (long)(samplingFreq*(millis/1000.0D)+0.5); }
	public double samples2millis(long samples)	{ return (samples/samplingFreq)*1000.0D; }
	public long samples2bytes(long samples)	{ return samples*sampleStrideBytes; }

	public List<EegChannel> getChannels()	{ return channels;			}

	protected WaveMux getMultiplexData()
	{
		// The instance's pixels must be a WaveData whose group list uses the same index as idx.
		WaveData grps = (WaveData)inst.getPixelContainer().getPixels();
		return grps.getMultiplexGroup(idx);
	}

	public void write(int channelIndex, int sampleOffset, int sampleLength, byte[] out, int outOffsetBytes)
	{
		EegChannel channel = channels.get(channelIndex);
		channel.write(sampleOffset, sampleLength, out, outOffsetBytes);
	}

	public void write(long sampleOffset, long sampleLength, OutputStream out) throws IOException
	{
		// Sample counts become byte counts through the frame stride, since each sample frame holds
		// every channel.
		long bytesOffset = samples2bytes(sampleOffset);
		long bytesLength = samples2bytes(sampleLength);
		WaveMux mux = getMultiplexData();
		mux.write(bytesOffset, bytesLength, out);
	}
}
