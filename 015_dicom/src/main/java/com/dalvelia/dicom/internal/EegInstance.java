/*
 * Presents an EEG waveform instance as multiplex groups, one per WaveformSequence item, and as
 * virtual channels that merge same-labelled channels across groups. Groups are built lazily and
 * extended when the sequence gains items, and existing groups are kept. First and last sample
 * times are cached, with -2 meaning not yet computed. They are recomputed on every rebuild and
 * cleared by handleStreamingEnd.
 */
package com.dalvelia.dicom.internal;

import com.dalvelia.dicom.IEegInstance;
import com.dalvelia.dicom.IInstance;
import com.dalvelia.dicom.instances.EegChannel;
import com.dalvelia.dicom.instances.EegMultiplexGroup;
import com.dalvelia.dicom.instances.VirtualEegChannel;
import com.dalvelia.dicom.util.DcmValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class EegInstance extends Instance implements IEegInstance {

	protected List<EegMultiplexGroup> muxGroups;
	protected Map<String,VirtualEegChannel> virtualChannels = new HashMap<String,VirtualEegChannel>();
	/**
	 * Holds the same objects as the map, kept sorted and re-sorted after every build.
	 */
	protected List<VirtualEegChannel> virtualChannelsOrdered = new ArrayList<VirtualEegChannel>();
	
	protected long acquisitionTimeMillis;
	protected long acquisitionTimeOffsetMillis;
	protected long firstSampleMillis = -2, lastSampleMillis = -2;

	public EegInstance(DicomObject reference, boolean hasPixels) {
		super(reference, hasPixels);
		acquisitionTimeMillis = DcmValue.getAcquisitionDate(reference).getTime();
	}
	
	@Override
	public void handleStreamingEnd() {
		firstSampleMillis = -2;
		lastSampleMillis = -2;		
	}	
	
	@Override
	public String getRendererType() {
		return "eeg";
	}	
	
	@Override
	public boolean isSingle() {
		return true;
	}
	
	@Override
	public long getAcquisitionTimeMillis() {
		return acquisitionTimeMillis;
	}
	
	@Override
	public void setAcquisitionTimeOffsetMillis(long acquisitionTimeOffsetMillis) {
		this.acquisitionTimeOffsetMillis = acquisitionTimeOffsetMillis;
	}	

	@Override
	public long getFirstSampleMillis() {
		if (this.firstSampleMillis != -2)
			return this.firstSampleMillis;
		List<EegMultiplexGroup> muxGroups_ = getGroups();
		// getGroups may already have filled the cache through updateMuxGroups, so updateTimes runs
		// only if it did not.
		if (this.lastSampleMillis == -2)
			updateTimes(muxGroups_);
		return this.firstSampleMillis;
	}	

	@Override
	public long getLastAvailableSampleMillis() {
		List<EegMultiplexGroup> muxGroups_ = getGroups();
		// Not cached: the maximum over all groups, or Long.MIN_VALUE when there are none.
		long availableSampleMillis = Long.MIN_VALUE;
		for (int i = 0; i < muxGroups_.size(); i++) {
			long l=muxGroups_.get(i).getLastAvailableSampleMillis(); 
			if (l > availableSampleMillis)
				availableSampleMillis = l;
		}
		return availableSampleMillis;
	}
	
	@Override
	public long getLastSampleMillis() {
		if (this.lastSampleMillis != -2)
			return this.lastSampleMillis;
		List<EegMultiplexGroup> muxGroups_ = getGroups();
		if (this.lastSampleMillis == -2)
			updateTimes(muxGroups_);
		return this.lastSampleMillis;
	}	
	
	@Override
	public Map<String,VirtualEegChannel> getVirtualChannels() {
		// Runs first so the channel collections reflect the current WaveformSequence.
		updateMuxGroups();
		return virtualChannels;
	}

	@Override
	public List<VirtualEegChannel> getVirtualChannelsOrdered() {
		updateMuxGroups();
		return virtualChannelsOrdered;
	}
	
	@Override
	public List<EegMultiplexGroup> getMuxGroups() {
		return getGroups();
	}
	
	/**
	 * Unsynchronized fast path. It returns the current list unless that list is null or its size
	 * differs from the sequence item count; then the synchronized rebuild runs.
	 */
	protected List<EegMultiplexGroup> getGroups() {
		List<EegMultiplexGroup> muxGroups_ = muxGroups;
		if (muxGroups_ == null)
			muxGroups_ = updateMuxGroups();
		int muxCnt = reference.get(Tag.WaveformSequence).countItems();
		if (muxGroups_.size() != muxCnt)
			muxGroups_ = updateMuxGroups();
		return muxGroups_;
	}

	/**
	 * Rechecks the count under the lock so that concurrent callers rebuild only once. Clears the
	 * time cache before the groups change.
	 */
	protected synchronized List<EegMultiplexGroup> updateMuxGroups() {
		int muxCnt = reference.get(Tag.WaveformSequence).countItems();
		if ((this.muxGroups != null) && (this.muxGroups.size() == muxCnt))
			return muxGroups;
		this.firstSampleMillis = -2;
		this.lastSampleMillis = -2;
		List<EegMultiplexGroup> muxGroups_ = updateGroups();
		updateTimes(muxGroups_);
		return muxGroups_;
	}

	private List<EegMultiplexGroup> updateGroups() {
		int muxCnt = reference.get(Tag.WaveformSequence).countItems();
		if ((this.muxGroups != null) && (this.muxGroups.size() == muxCnt))
			return muxGroups;
		// Starts from a copy of the existing groups, so only items from index size onward are
		// built.
		List<EegMultiplexGroup> muxGroups_ = (this.muxGroups != null ? new ArrayList<EegMultiplexGroup>(this.muxGroups) : new ArrayList<EegMultiplexGroup>()); 
		// The field stays null while building, so a concurrent getGroups calls synchronized
		// updateMuxGroups and waits. The finished list is published last.
		this.muxGroups = null;
		DicomElement dcmWaveformSeq = reference.get(Tag.WaveformSequence);
		for (int wfi = muxGroups_.size(); wfi < dcmWaveformSeq.countItems(); wfi++) {
			EegMultiplexGroup muxGroup = new EegMultiplexGroup(this, dcmWaveformSeq.getDicomObject(wfi), wfi, acquisitionTimeOffsetMillis);
			muxGroups_.add(muxGroup);
			List<EegChannel> channels = muxGroup.getChannels();
			for (int c = 0; c < channels.size(); c++) {
				EegChannel channel = channels.get(c);
				VirtualEegChannel virtual = this.virtualChannels.get(channel.getLabel());
				if (virtual == null) {
					// The first channel with a given label creates the virtual channel with its
					// group and channel number. Later channels with that label are only added to
					// it.
					this.virtualChannels.put(channel.getLabel(), virtual = new VirtualEegChannel(muxGroup, channel.getLabel(), channel.getChannelNumber()));
					this.virtualChannelsOrdered.add(virtual);
				}
				virtual.add(channel);
			}
		}
		Collections.sort(this.virtualChannelsOrdered);
		this.muxGroups = muxGroups_;
		return muxGroups_;
	}	

	private void updateTimes(List<EegMultiplexGroup> muxGroups_) {
			long firstSampleMillis_ = Long.MAX_VALUE;
			for (int i = 0; i < muxGroups_.size(); i++) {
				long l=muxGroups_.get(i).getFirstSampleMillis(); 
				if (l < firstSampleMillis_)
					firstSampleMillis_ = l;
			}
			// With no groups, the first time is Long.MAX_VALUE and the last is Long.MIN_VALUE.
			this.firstSampleMillis = firstSampleMillis_;
			long lastSampleMillis_ = Long.MIN_VALUE; 
			for (int i = 0; i < muxGroups_.size(); i++) {
				long l=muxGroups_.get(i).getLastSampleMillis(); 
				// One group reporting -1 makes the overall last time -1; e.g. groups 1000, -1,
				// 3000 give -1.
				if (l == -1) {
					lastSampleMillis_ = -1;
					break;
				}
				if (l > lastSampleMillis_)
					lastSampleMillis_ = l;
			}
			this.lastSampleMillis = lastSampleMillis_;
	}
	
	@Override
	public IInstance createSelInstance() {
		return new SelEegInstance(this);
	}
}
