/*
 * Identity montage that names each ordered virtual channel by its label. process returns the input
 * entry itself rather than a copy, so the caller shares that object with whatever else holds it.
 */
package com.dalvelia.renderer.tail.neuro.internal.data.cache;

import com.dalvelia.dicom.IEegInstance;
import com.dalvelia.dicom.instances.VirtualEegChannel;

import java.util.List;

public class MontageProcessorRecording extends MontageProcessor
{
    public MontageProcessorRecording(IEegInstance instEEG)
    {
        super("Recording");
        List<VirtualEegChannel> channels = instEEG.getVirtualChannelsOrdered();
        String[] outChannelNames = new String[channels.size()];
        for (int i = 0; i < outChannelNames.length; i++)
            outChannelNames[i] = channels.get(i).getLabel();
        setChannelNames(outChannelNames);
    }

    public WaveCacheEntry process(WaveCacheEntry in)
    {
        return in;
    }
}
