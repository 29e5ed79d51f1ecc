/*
 * Describes one channel of a multiplex group: at build time it reads bit depth, scaling, label and
 * time offset from a channel item, and it passes sample writes through to the group's multiplexed
 * data. The constructor reads the group's DICOM object and offset, so the group must have both set
 * before it creates its channels.
 */
package com.dalvelia.dicom.instances;

import org.dcm4che2.data.DicomObject;

public class EegChannel
{
	protected EegMultiplexGroup muxGroup		;
	protected int 		channelNumber	;
	protected String	label;
	protected double	offsetMillis	;
	protected long		offsetSamplesMillis;
	/**
	 * Byte position of this channel inside one multiplexed sample frame, as given by the group.
	 */
	protected int		sampleOffsetBytes;
	protected int		bitsStored;
	protected double 	sampleScale;
	protected double 	sampleBaseline;
	protected double 	sampleOffset;

	private int idx;

	public EegChannel(EegMultiplexGroup					muxGroup
					 ,DicomObject 						objCha
					 ,int 								sampleOffsetBytes
					 ,double							msPerSample
					 ,int 								idx)
	{
		this.muxGroup	= muxGroup;
		this.sampleOffsetBytes = sampleOffsetBytes;
		bitsStored 		= objCha.getInt(0x003A021A);
		sampleScale 	= objCha.getDouble(0x003A0210,1)*objCha.getDouble(0x003A0212,1);
		sampleBaseline 	= objCha.getDouble(0x003A0213,0);
		boolean unsigned = "US".equals(muxGroup.getDicomObject().getString(0x54001006));
		// Unsigned data (group value "US" in 0x54001006) moves the offset by 32768 steps, so scale
		// 0.5 and baseline 10 give 16394.
		sampleOffset	= sampleBaseline + (unsigned?32768.0*sampleScale:0);

		channelNumber = objCha.getInt(0x003A0202,-1);
		label = objCha.getString(0x003A0203)	;
		// An empty or missing label falls back to the 0x00080104 string of the first item in
		// sequence 0x003A0208.
		if (label == null || label.length()==0) {
			DicomObject dcmChannelSource = objCha.get(0x003A0208).getDicomObject(0);
			label = dcmChannelSource.getString(0x00080104);
		}
		// Seconds in 0x003A0218 become milliseconds. If 0x003A0214 is present it adds more
		// seconds; otherwise 0x003A0215 adds a sample count, so 10 samples at 250 Hz (4 ms each)
		// add 40 ms.
		offsetMillis  = objCha.getDouble(0x003A0218)*1000;
		if (objCha.contains(0x003A0214))
			offsetMillis += objCha.getDouble(0x003A0214)*1000;
		else
			offsetMillis += objCha.getDouble(0x003A0215)*msPerSample;

		// Absolute start, rounded half up: a group offset of 1000 and a channel offset of 40.4
		// give 1040.
		offsetSamplesMillis	= (long)(muxGroup.getOffsetMillis() + offsetMillis + 0.5);

		this.idx = idx;
	}

	public int getIdx() { return idx; }

	public int getChannelNumber()			{ return channelNumber;			}
	public String getLabel()				{ return label;					}
	public double getOffsetMillis()			{ return offsetMillis;			}
	public long getOffsetSampleMillis()		{ return offsetSamplesMillis;	}
	public int getSampleOffsetBytes()		{ return sampleOffsetBytes;		}
	/**
	 * End of the data received so far: the start plus the available samples in milliseconds, so
	 * 500 samples at 250 Hz end 2000 ms after the start.
	 */
	public long getAvailableSampleMillis()	{ return offsetSamplesMillis+(long)(muxGroup.getMultiplexData().getAvailableSamples()*1000.0/muxGroup.getSamplingFrequency()+0.5);		}
	public int getBitsStored()				{ return bitsStored;				}
	public double getSampleScale()			{ return sampleScale;			}
	public double getSampleBaseline()		{ return sampleBaseline;		}
	public double getSampleOffset()			{ return sampleOffset;			}
	/**
	 *
	 * @return total bytes written
	 */
	public int write(long sampleOffset, long sampleLength, byte[] out, int outOffsetBytes)
	{
		return muxGroup.getMultiplexData().write(this, sampleOffset, sampleLength, out, outOffsetBytes);
	}

	public String toString()
	{
		return label + " fr:" + getOffsetSampleMillis() + " to:" + getAvailableSampleMillis();
	}

	protected void log(Object o)
	{
		System.out.println(getClass().getSimpleName() + "[" + label + "]: " + o);
	}
}
