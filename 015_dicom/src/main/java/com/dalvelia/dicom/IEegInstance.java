package com.dalvelia.dicom;

import com.dalvelia.dicom.instances.EegMultiplexGroup;
import com.dalvelia.dicom.instances.VirtualEegChannel;

import java.util.List;
import java.util.Map;

public interface IEegInstance extends IInstance {

    /**
     * Called once streaming has finished, after which getLastSampleMillis becomes defined.
     */
    void handleStreamingEnd();

    long getAcquisitionTimeMillis();

    /**
     * Shifts reported acquisition times by the given offset in milliseconds.
     */
    void setAcquisitionTimeOffsetMillis(long timeOffset);

    long getFirstSampleMillis();

    /**
     * @return The acquisition millis of the currently last available sample by streaming. If streaming already ended
     *         this will return the same as getLastSampleMillis().
     */
    long getLastAvailableSampleMillis();

    /**
     * @return If streaming already ended this will return the acquisition millis of the last sample. If not the result
     *         is undefined.
     */
    long getLastSampleMillis();

    /**
     * Returns the multiplex groups of this recording.
     */
    List<EegMultiplexGroup> getMuxGroups();

    /**
     * Virtual channels keyed by name; getVirtualChannelsOrdered gives the same channels in display
     * order.
     */
    Map<String, VirtualEegChannel> getVirtualChannels();

    List<VirtualEegChannel> getVirtualChannelsOrdered();
}
