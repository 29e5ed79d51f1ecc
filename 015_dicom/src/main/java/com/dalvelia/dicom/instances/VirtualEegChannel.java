/*
 * Joins channels that share a label across several multiplex groups into one signal over time.
 * Segments are added in group order. Write fills a time range by copying each segment's samples
 * and zero-filling the gaps before, between and after them, at two bytes per sample.
 */
package com.dalvelia.dicom.instances;

import java.util.ArrayList;
import java.util.List;

public class VirtualEegChannel implements Comparable<VirtualEegChannel>
{
	protected EegMultiplexGroup muxGroup;
	protected String	label;
	protected int		channelNumber;
	protected double	samplingFreq;
	protected double 	sampleScale;
	protected double 	sampleBaseline;
	protected double 	sampleOffset;

	/**
	 * Segments in the order added; write walks them in that order and expects rising start times.
	 */
	protected List<EegChannel>	channels = new ArrayList<EegChannel>();

	public VirtualEegChannel(EegMultiplexGroup muxGroup, String label, int channelNumber)
	{
		this.muxGroup = muxGroup;
		this.label = label;
		this.channelNumber = channelNumber;
		samplingFreq = muxGroup.getSamplingFrequency();
	}

	public EegMultiplexGroup getMuxGroup()		{ return muxGroup;		}

	public void add(EegChannel channel)
	{
		if (channel.getChannelNumber() != channelNumber)
			throw new RuntimeException("channel number mismatch: wanted " + channelNumber + " got " + channel.getChannelNumber());
		if (!channel.getLabel().equals(label))
			throw new RuntimeException("channel label mismatch: wanted '" + label + "' got '" + channel.getLabel() + "'");
		// Scaling comes from the last channel added and overwrites the values of earlier segments.
		this.sampleScale	= channel.getSampleScale();
		this.sampleBaseline	= channel.getSampleBaseline();
		this.sampleOffset	= channel.getSampleOffset();
		channels.add(channel);
	}

	public long getAvailableSamplesMillis()
	{
		if (channels.size() == 0)
			return 0;
		return channels.get(channels.size()-1).getAvailableSampleMillis();
	}

	public String getLabel()		{ return label;					}
	public int getChannelNumber()	{ return channelNumber; 		}
	public double getSamplingFrequency() { return samplingFreq; }
	public double getSampleScale()		 { return sampleScale;	}
	public double getSampleBaseline()	 { return sampleBaseline;	}
	public double getSampleOffset()		 { return sampleOffset;	}

	public long millis2samples(long millis)	{ return (long)(samplingFreq*(millis/1000.0)+0.5);	}

	/**
	 * Get amount of bytes required to write firstSampleMillis, lastSampleMillis
	 */
	public int bytes(long firstSampleMillis, long lastSampleMillis)
	{
		long fi = millis2samples(firstSampleMillis);
		long la = millis2samples(lastSampleMillis);
		// Uses two bytes per sample: 500 to 2500 ms at 250 Hz is 625 minus 125 samples, so 1000
		// bytes.
		return ((int)(la - fi))*2;
	}

	public int write(long firstSampleMillis, long lastSampleMillis, byte[] out)
	{
		return write(firstSampleMillis, lastSampleMillis, out, 0);
	}

	/**
	 * Stores samples for time range into out
	 * @return total bytes written
	 */
	public int write(long firstSampleMillis, long lastSampleMillis, byte[] out, int offsetBytes)
	{
		// With segments covering 0 to 1000 and 2000 to 3000 ms at 250 Hz, a request for 500 to
		// 2500 copies 125 samples, pads 250 zero samples, copies 125 more and returns 1000.
		int samPos = offsetBytes;

		int chaIdx = 0;
		// Skips segments whose data ends before the requested start.
		while (	chaIdx < channels.size() &&
				channels.get(chaIdx).getAvailableSampleMillis() < firstSampleMillis)
		{
			chaIdx++;
		}
		while (	firstSampleMillis < lastSampleMillis &&
				chaIdx 	   < channels.size())
		{
			EegChannel channel = channels.get(chaIdx);
			long chOffsetMillis = channel.getOffsetSampleMillis();
			long chAvailableMillis = channel.getAvailableSampleMillis();

			// Padd
			if (firstSampleMillis < chOffsetMillis)
			{
				long lengthMillis = Math.min(lastSampleMillis-firstSampleMillis, chOffsetMillis-firstSampleMillis);
				int paddLengthSamples = (int)(millis2samples(lengthMillis));
				for (int i=0; i<paddLengthSamples; i++)
				{
					out[samPos + 2*i+0] = 0;
					out[samPos + 2*i+1] = 0;
				}
				firstSampleMillis += lengthMillis;
				samPos += 2*paddLengthSamples;
				if (firstSampleMillis >= lastSampleMillis)
					break;
			}

			//Write
			long lengthMillis = Math.min(lastSampleMillis-firstSampleMillis, chAvailableMillis-firstSampleMillis);
			// Position inside the segment, in samples, counted from the segment's own start.
			long sampleOffset 	= millis2samples(firstSampleMillis-chOffsetMillis);
			long sampleLength 	= millis2samples(lengthMillis);
			channel.write(sampleOffset, sampleLength, out, samPos);
			firstSampleMillis += lengthMillis;
			samPos += 2*sampleLength;
			chaIdx++;
		}

		// Padd last
		if (firstSampleMillis < lastSampleMillis)
		{
			int paddLengthSamples = (int)(millis2samples(lastSampleMillis-firstSampleMillis));
			for (int i=0; i<paddLengthSamples; i++)
			{
				out[samPos + 2*i+0] = 0;
				out[samPos + 2*i+1] = 0;
			}
			firstSampleMillis = lastSampleMillis;
			samPos += 2*paddLengthSamples;
		}
		return samPos-offsetBytes;
	}

	@Override
	public int compareTo(VirtualEegChannel o)
	{
		// Orders by channel number only; labels do not count.
		return Integer.compare(channelNumber, o.channelNumber);
	}
}
