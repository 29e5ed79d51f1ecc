/*
 * Selection wrapper for an EEG instance. Every EEG method forwards unchanged to the wrapped
 * instance, so timing and channel data are shared with it. The series link comes from SelInstance
 * and belongs to the wrapper alone.
 */
package com.dalvelia.dicom.internal;

import com.dalvelia.dicom.IEegInstance;
import com.dalvelia.dicom.instances.EegMultiplexGroup;
import com.dalvelia.dicom.instances.VirtualEegChannel;

import java.util.List;
import java.util.Map;

public class SelEegInstance extends SelInstance<IEegInstance> implements IEegInstance {

	public SelEegInstance(IEegInstance instance) {
		super(instance);
	}
	
	@Override
	public void handleStreamingEnd() {
		instance.handleStreamingEnd();
	}
	
	@Override
	public long getAcquisitionTimeMillis() {
		return instance.getAcquisitionTimeMillis();
	}
	
	@Override
	public void setAcquisitionTimeOffsetMillis(long acquisitionTimeOffsetMillis) {
		// Sets the offset on the wrapped instance, so the change is also seen through the original
		// and through any other wrapper of it.
		instance.setAcquisitionTimeOffsetMillis(acquisitionTimeOffsetMillis);
	}
	
	@Override
	public long getFirstSampleMillis() {
		return instance.getFirstSampleMillis();
	}
	
	@Override
	public long getLastAvailableSampleMillis() {
		return instance.getLastAvailableSampleMillis();
	}
	
	@Override
	public long getLastSampleMillis() {
		return instance.getLastSampleMillis();
	}
	
	@Override
	public List<EegMultiplexGroup> getMuxGroups() {
		return instance.getMuxGroups();
	}
	
	@Override
	public Map<String, VirtualEegChannel> getVirtualChannels() {
		return instance.getVirtualChannels();
	}
	
	@Override
	public List<VirtualEegChannel> getVirtualChannelsOrdered() {
		return instance.getVirtualChannelsOrdered();
	}

}
