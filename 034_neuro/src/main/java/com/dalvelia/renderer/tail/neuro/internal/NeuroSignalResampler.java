/*
 * Draws multi-channel signal traces onto a Graphics2D. The renCnt channel list gives each
 * channel's sample count, rate, scale and offset. Channels gives each channel a byte offset into
 * one shared data array, where the channels are stored back to back as 16-bit little-endian
 * samples. NeuroTrafo turns the renInf vertical scales and a fixed horizontal scale into pixel
 * factors. resample uses both to pick each channel's samples in the visible time window and join
 * them with lines, one band of equal height per channel.
 */
package com.dalvelia.renderer.tail.neuro.internal;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NeuroSignalResampler
{
	/**
	 * The type comes from the name: ECG or EKG gives ECG, EMG, MKR, PNG or RSH gives OTHER, and
	 * anything else gives EEG. ECG is checked first, so "ECG-EMG" counts as ECG.
	 */
	protected static class Channel
	{
		protected static enum ChannelType {EEG,ECG,OTHER};

		protected JSONObject obj;
		protected ChannelType type;
		protected int nSamples, off;
		protected double sampleRate, sampleScale, sampleOffset;

		public Channel(JSONObject obj, int off)
		{
			this.obj = obj;
			this.off = off;
			type = ChannelType.EEG;
			String nameUpper = obj.getString("name").toUpperCase();
			if (nameUpper.contains("ECG") || nameUpper.contains("EKG"))
				type = ChannelType.ECG;
			else if (nameUpper.contains("EMG") || nameUpper.contains("MKR") || nameUpper.contains("PNG") || nameUpper.contains("RSH"))
				type = ChannelType.OTHER;
			nSamples = obj.getInt("sampleCount");
			sampleRate = obj.getDouble("sampleRate");
			sampleScale = obj.getDouble("sampleScale");
			sampleOffset = obj.getDouble("sampleOffset");
		}
		
		public boolean isEeg()
		{
			return type == ChannelType.EEG;
		}

		public boolean isEcg()
		{
			return type == ChannelType.ECG;
		}

		public boolean isOther()
		{
			return type == ChannelType.OTHER;
		}

		public int getViewFirstSample(long viewOffMillis)
		{
			// Truncates. Example: 256 Hz at 1500 ms gives sample 384.
			return (int) (getSampleRate() * (viewOffMillis/1000.0));
		}

		public int getViewSampleCount(long viewRangeMillis, int viewFirstSample)
		{
			// Two extra samples carry the trace past the end of the window, and the last index is
			// clamped to the final sample. Example: 256 Hz, 1000 ms, first 384 gives 642. If the
			// first sample is past the data, the count is zero or less and nothing is drawn.
			int viewLastSample = viewFirstSample+(int)(getSampleRate()*(viewRangeMillis/1000.0))+2;
			if (viewLastSample >= nSamples)
				viewLastSample = nSamples-1;
			return viewLastSample-viewFirstSample+1;
		}

		public double getSampleRate()
		{
			return sampleRate;
		}

		public int getSampleCount()
		{
			return nSamples;
		}

		public double getSampleScale()
		{
			return sampleScale;
		}

		public double getSampleOffset()
		{
			return sampleOffset;
		}

		// 16 bit little-endian sample
		public short getSample(byte[] data, int idx)
		{
			// The low byte is masked because Java bytes are signed, while the high byte keeps its
			// sign. Example: lo 0x34, hi 0x12 gives 0x1234, and hi 0xFF gives a negative sample.
			byte lo = data[off+2*idx+0];
			byte hi = data[off+2*idx+1];
			int val = hi << 8 | (lo & 0xff);
			return (short) val;
		}
	}

	protected static class Channels
	{
		protected List<Channel> chans;

		public Channels(JSONArray arr)
		{
			int off = 0;
			chans = new ArrayList<Channel>(arr.length());
			for (int i = 0; i < arr.length(); i++)
			{
				Channel chan = new Channel(arr.getJSONObject(i), off);
				chans.add(chan);
				// Two bytes per sample. Example: channels of 1000 and 500 samples get offsets 0
				// and 2000.
				off += 2*chan.getSampleCount();
			}
		}

		public int getChannelCount()
		{
			return chans.size();
		}

		public Channel getChannel(int i)
		{
			return chans.get(i);
		}
	}

	protected static class NeuroTrafo
	{
		/**
		 * 0.2 pixels per ms is 200 pixels per second of signal.
		 */
		protected double pixPerMs = 0.2;
		protected double pixPerMmY = 2.0;
		
		protected double eegPixPerUv, ekgPixPerUv;
		
		public NeuroTrafo(JSONObject renInf)
		{
			setViewScaleYEeg(renInf.getDouble("viewScaleYEeg"));
			setViewScaleYEkg(renInf.getDouble("viewScaleYEkg"));
		}
		
		protected void setViewScaleYEeg(double eegUvPerMm)
		{
			// Example: 10 µV per mm gives 2.0/10 = 0.2 pixels per µV.
			eegPixPerUv = pixPerMmY/eegUvPerMm;
		}
		
		protected void setViewScaleYEkg(double ekgUvPerMm)
		{
			ekgPixPerUv = pixPerMmY/ekgUvPerMm;
		}

		public double getScaleYEeg()
		{
			return eegPixPerUv;
		}

		public double getScaleYEkg()
		{
			return ekgPixPerUv;
		}

		public final double pix2ms(double pix)
		{
			return pix/pixPerMs;
		}

		public final double ms2pix(double ms)
		{
			return ms*pixPerMs;
		}

		public final double pixPerMs()
		{
			return pixPerMs;
		}

		public final double pixPerSample(double sampleRate)
		{
			// Example: 256 Hz is 0.256 samples per ms, which gives 0.2/0.256 = 0.78125 pixels per
			// sample.
			double samplesPerMS = sampleRate/1000.0;
			return pixPerMs/samplesPerMS;
		}
	}

	public static void resample(Graphics2D gc, int w, int h, JSONObject renCnt, byte[] data, JSONObject renInf)
	{
		long dataFirstSampleMillis = renCnt.getLong("dataFirstSampleMillis");
		long dataLastSampleMillis = renCnt.getLong("dataLastSampleMillis");
		long viewFirstSampleMillis = renInf.getLong("viewFirstSampleMillis");
		renInf.getLong("viewLastSampleMillis");
		NeuroTrafo trafo = new NeuroTrafo(renInf);
		Channels chans = new Channels(renCnt.getJSONArray("channels"));
		
		gc.setColor(Color.white);
		gc.fillRect(0, 0, w, h);
		gc.setColor(Color.black);
		
		int viewRangePixels = w;
		long viewOffMillis = viewFirstSampleMillis - dataFirstSampleMillis;
		// Example: a width of 1000 pixels covers 5000 ms.
		long viewRangeMillis = (long) (trafo.pix2ms(viewRangePixels)+0.5);
		if (viewFirstSampleMillis+viewRangeMillis > dataLastSampleMillis)
		{
			// clip view range to data range
			viewRangeMillis = dataLastSampleMillis-viewFirstSampleMillis;
			viewRangePixels = (int) (trafo.ms2pix(viewRangeMillis)+0.5);
		}
		
		int nChannels = chans.getChannelCount();
		// Each band is h/nChannels rows tall, and any leftover rows stay blank at the bottom; cy
		// starts at the middle of the first band.
		int channelH = h/nChannels;
		int cy = channelH/2;
		for (int ci = 0; ci < nChannels; ci++)
		{
			Channel channel = chans.getChannel(ci);
			int firstSample = channel.getViewFirstSample(viewOffMillis);
			int nSamples = channel.getViewSampleCount(viewRangeMillis, firstSample);
			double pixPerMS = trafo.pixPerMs();
			double pixPerSample = trafo.pixPerSample(channel.getSampleRate());
			double viewOffPix = viewOffMillis*pixPerMS;
			double firstSamplePix = firstSample*pixPerSample;
			// xoff corrects for the truncated first sample. Example: 256 Hz with a 1001 ms offset
			// gives sample 256 at 200 px against a view start of 200.2 px, so xoff is -0.2.
			double xoff = firstSamplePix-viewOffPix;
			// OTHER channels use the EEG scale. EEG alone is negated, so positive EEG values are
			// drawn below the band's midline and positive ECG or other values above it.
			double displayScale = (channel.isEeg() || channel.isOther()) ? trafo.getScaleYEeg() : trafo.getScaleYEkg();
			if (channel.isEeg())
				displayScale = -displayScale;
			double sampleScale = channel.getSampleScale();
			double sampleOffset = channel.getSampleOffset();
			double scaleY = sampleScale*displayScale;
			double shiftY = sampleOffset*displayScale;
			double oldX=0, oldY=0;
			for (int si = 0; si < nSamples; si++)
			{
				int val = channel.getSample(data, firstSample+si);
				// The raw value is turned into physical units (val*sampleScale + sampleOffset),
				// then into pixels, then subtracted from the band centre because y grows downward.
				double y = cy - (val*scaleY + shiftY);
				double x = si*pixPerSample;
				x += xoff;
				// Each line joins one sample to the previous one, so a single sample draws
				// nothing.
				if (si > 0)
					gc.drawLine((int) (oldX+0.5), (int) (oldY+0.5), (int) (x+0.5), (int) (y+0.5));
				oldX = x;
				oldY = y;
			}
			cy += channelH;
		}
	}
}
