/*
 * Merges several waveform instances into one: mergeInstances keeps the sources with waveform
 * modalities and copies the first source. It then rebuilds the waveform sequence sorted by group
 * time offset, then by channel id, and links each sequence item to the multiplex group of its
 * owning instance. The constructor takes the earliest start and latest end over the sources. It
 * joins same-labelled channels from every group into virtual channels ordered by channel number.
 * Most other methods delegate to the underlying instances.
 */
package com.dalvelia.dicom.instances;

import com.dalvelia.dicom.IEegInstance;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.IPixelContainer;
import com.dalvelia.dicom.ISeries;
import com.dalvelia.dicom.internal.Instance;
import com.dalvelia.dicom.sopclasshandler.PixelContainerWAV;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;

public class EegInstanceMerged extends Instance implements IEegInstance
{
	public static IEegInstance mergeInstances(List<IInstance> instances)
	{
		// A single instance is returned as is, and so is the first one when none has a waveform
		// modality.
		if (instances.size() == 1)
			return (IEegInstance)instances.get(0);

		//Collect all waveform instances
		ArrayList<DicomObject> srcs = new ArrayList<DicomObject>();
		Map<DicomObject,IEegInstance> dcm2ins = new HashMap<DicomObject,IEegInstance>();
		for (int i=0; i<instances.size(); i++)
		{
			DicomObject src = instances.get(i).getDicomObject();
			String mod = src.getString(0x00080060);
			if (	mod.equals("EEG")
				||	mod.equals("ECG")
				||	mod.equals("EKG")
				||	mod.equals("EMG")
				||	mod.equals("MKR")
				||	mod.equals("RSH")
				||	mod.equals("PNG")
				||	mod.equals("PSG"))
			{
				srcs.add(src);
				dcm2ins.put(src,(IEegInstance)instances.get(i));
			}
		}
		if (srcs.size() == 0)
			return (IEegInstance)instances.get(0);
		else
		{
			//Merge the WaveformSequences
			System.out.println("WARNING merging " + srcs.size() + " waveform instances");
			DicomObject dst = new BasicDicomObject();
			// The merged object starts as a copy of the first waveform source, then gets a fresh
			// 0x54000100 sequence.
			srcs.get(0).copyTo(dst);

			DicomElement dstWaveformSeq = dst.putSequence(0x54000100);
			//Combine all WavformSequences elements
			ArrayList<DicomObject> tmpWaveformSeq = new ArrayList<DicomObject>();
			final Map<DicomObjectRef,EegMultiplexGroup> dcm2mux = new HashMap<DicomObjectRef,EegMultiplexGroup>();
			for (int srcIdx=0; srcIdx<srcs.size(); srcIdx++)
			{
				DicomObject src = srcs.get(srcIdx);
				DicomElement srcWaveformSeq = src.get(0x54000100);
				IEegInstance ins = dcm2ins.get(src);
				for (int j=0; j<srcWaveformSeq.countItems(); j++)
				{
					DicomObject srcWaveform = srcWaveformSeq.getDicomObject(j);
					tmpWaveformSeq.add(srcWaveform);
					// Item j of a source's waveform sequence is paired with multiplex group j of
					// its instance, so both lists must share one order.
					dcm2mux.put(new DicomObjectRef(srcWaveform),ins.getMuxGroups().get(j));
				}
			}

			//Order the waveforms by channel id
			Collections.sort(tmpWaveformSeq,new Comparator<DicomObject>()
			{
				@Override
				public int compare(DicomObject o1, DicomObject o2)
				{
					DicomObject channelA = o1.get(0x003A0200).getDicomObject(0);
					DicomObject channelB = o2.get(0x003A0200).getDicomObject(0);
					return Integer.compare(channelA.getInt(0x003A0202,-1),channelB.getInt(0x003A0202,-1));
				}
			});
			//Order the waveforms by the waveform time offset (muxGroup.getOffsetMillis())
			Collections.sort(tmpWaveformSeq,new Comparator<DicomObject>()
			{
				// Collections.sort is stable, so items with equal group offsets keep the channel
				// order of the first sort: offsets 0, 0, 500 with channels 3, 1, 2 end as channels
				// 1, 3, 2.
				@Override
				public int compare(DicomObject o1, DicomObject o2)
				{
					EegMultiplexGroup mux1 = dcm2mux.get(new DicomObjectRef(o1));
					EegMultiplexGroup mux2 = dcm2mux.get(new DicomObjectRef(o2));
					double t1 = mux1.getOffsetMillis();
					double t2 = mux2.getOffsetMillis();
					return Double.compare(t1,t2);
				}
			});
			//Add sorted waveforms to DicomObject
			for (int wfIdx=0; wfIdx<tmpWaveformSeq.size(); wfIdx++)
				dstWaveformSeq.addDicomObject(tmpWaveformSeq.get(wfIdx));

			return new EegInstanceMerged(dst,instances.get(0).hasPixels(),dcm2ins,dcm2mux,tmpWaveformSeq);
		}
	}

	/**
	 * Map key that compares the wrapped DICOM objects by identity, so two distinct items with
	 * equal content stay separate keys.
	 */
	static class DicomObjectRef
	{
		public DicomObject dcm;
		public DicomObjectRef(DicomObject dcm)
		{
			this.dcm = dcm;
		}
		@Override
		public boolean equals(Object obj)
		{
			if (((DicomObjectRef)obj).dcm == dcm)
				return true;
			return false;
		}

		@Override
		public int hashCode()
		{
			return dcm.hashCode();
		}
	}

	protected long	acquisitionTimeMillis;
	protected Map<String,VirtualEegChannel> virtualChannels = new HashMap<String,VirtualEegChannel>();
	protected List<VirtualEegChannel> virtualChannelsOrdered = new ArrayList<VirtualEegChannel>();
	/**
	 * Multiplex groups in the sorted waveform order, one per merged sequence item.
	 */
	protected List<EegMultiplexGroup> muxGroups;
	protected long firstSampleMillis;
	protected long lastSampleMillis;
	protected Map<DicomObject,IEegInstance> dcm2ins;

	public EegInstanceMerged(DicomObject							reference
						  ,boolean 								hasPixels
						  ,Map<DicomObject,IEegInstance>		dcm2ins
						  ,Map<DicomObjectRef,EegMultiplexGroup>dcm2mux
						  ,List<DicomObject>					orderedMux)
	{
		super(reference, hasPixels);
		this.dcm2ins = dcm2ins;

		// Both values start at Long.MAX_VALUE so that any real value from an instance replaces
		// them.
		acquisitionTimeMillis = Long.MAX_VALUE;
		firstSampleMillis =  Long.MAX_VALUE;
		Iterator<IEegInstance> itr = dcm2ins.values().iterator();
		while (itr.hasNext())
		{
			IEegInstance instance = itr.next();
			acquisitionTimeMillis = Math.min(acquisitionTimeMillis, instance.getAcquisitionTimeMillis());
			long f = instance.getFirstSampleMillis();
			if (f < firstSampleMillis)
				firstSampleMillis = f;
		}

		lastSampleMillis =  Long.MIN_VALUE;
		itr = dcm2ins.values().iterator();
		while (itr.hasNext())
		{
			long l = itr.next().getLastSampleMillis();
			// A last sample below -1 from any instance makes the merged value -1 and ends the
			// scan; otherwise the largest value wins.
			if (l < -1)
			{
				lastSampleMillis = -1;
				break;
			}
			if (l > lastSampleMillis)
				lastSampleMillis = l;
		}

		muxGroups = new ArrayList<EegMultiplexGroup>(dcm2mux.size());
		for (int i=0; i<orderedMux.size(); i++)
			muxGroups.add(dcm2mux.get(new DicomObjectRef(orderedMux.get(i))));

		for (int m = 0; m < muxGroups.size(); m++)
		{
			EegMultiplexGroup muxGroup = muxGroups.get(m);
			List<EegChannel> channels = muxGroup.getChannels();
			for (int c=0; c<channels.size(); c++)
			{
				EegChannel channel = channels.get(c);
				// Channels that share a label join one virtual channel in group order, which is
				// time order. The first group seen fixes the sampling frequency and channel
				// number, and add throws on a later channel with another number.
				VirtualEegChannel virtual = virtualChannels.get(channel.getLabel());
				if (virtual == null)
				{
					virtualChannels.put(channel.getLabel(), virtual = new VirtualEegChannel(muxGroup, channel.getLabel(), channel.getChannelNumber()));
					virtualChannelsOrdered.add(virtual);
				}
				virtual.add(channel);
			}
		}
		Collections.sort(virtualChannelsOrdered);
	}

	@Override
	public void handleStreamingEnd()
	{
		Iterator<IEegInstance> itr = dcm2ins.values().iterator();
		while (itr.hasNext())
		{
			IEegInstance instance = itr.next();
			instance.handleStreamingEnd();
		}
	}

	public boolean containsSopInstanceUid(String sopInstUid)
	{
		Set<DicomObject> keys = dcm2ins.keySet();
		for (DicomObject dcm : keys)
		{
			// Matches the UID in 0x00080018 of each source object.
			if (sopInstUid.equals(dcm.getString(0x00080018)))
				return true;
		}
		return false;
	}

	public ISeries getSeries()
	{
		// The first underlying instance that has a series wins; the inherited lookup is the
		// fallback.
		Iterator<IEegInstance> itr = dcm2ins.values().iterator();
		while (itr.hasNext())
		{
			ISeries series = itr.next().getSeries();
			if (series != null)
				return series;
		}
		return super.getSeries();
	}
	public String getRendererType()		{ return "eeg"; 	}
	public boolean isSingle()			{ return true; 		}
	public long getAcquisitionTimeMillis()	{ return acquisitionTimeMillis; }
	public void setAcquisitionTimeOffsetMillis(long acquisitionTimeOffsetMillis) { }
	public long getFirstSampleMillis()	{ return firstSampleMillis;	   }
	public long getLastAvailableSampleMillis()
	{
		long avail = Long.MIN_VALUE;
		Iterator<IEegInstance> itr = dcm2ins.values().iterator();
		while (itr.hasNext())
		{
			long l = itr.next().getLastAvailableSampleMillis();
			if (l > avail)
				avail = l;
		}
		return avail;
	}

	public long getLastSampleMillis()	{ return lastSampleMillis;	   }

	public IPixelContainer getPixelContainer()
	{
		IPixelContainer container = super.getPixelContainer();
		if (container != null)
			return container;

		// If any underlying instance has its own pixel container, null is returned. Otherwise a
		// PixelContainerWAV with no data is made and kept in the inherited pixelContainer field.
		Iterator<IEegInstance> itr = dcm2ins.values().iterator();
		while (itr.hasNext())
		{
			if (itr.next().getPixelContainer() != null)
				return null;
		}
		pixelContainer = container = new PixelContainerWAV(null);
		return container;
	}

	public List<EegMultiplexGroup> getMuxGroups()	{ return muxGroups; }
	public Map<String, VirtualEegChannel> getVirtualChannels() { return virtualChannels; }
	public List<VirtualEegChannel> getVirtualChannelsOrdered() { return virtualChannelsOrdered; }
}
