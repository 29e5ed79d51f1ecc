/*
 * Selects the channels of an EEG instance whose multiplex group label equals the given label. The
 * constructor records their positions and labels, and process copies those channels' samples into
 * a new entry in the same order.
 */
package com.dalvelia.renderer.tail.neuro.internal.data.cache;

import com.dalvelia.dicom.IEegInstance;
import com.dalvelia.dicom.instances.VirtualEegChannel;
import com.dalvelia.renderer.tail.neuro.internal.data.shared.WaveSampleBuffer;

import java.util.ArrayList;
import java.util.List;

public class MontageProcessorMuxGroups extends MontageProcessor
{
    /**
     * Positions in the ordered virtual channel list, parallel to the channel names.
     */
    private ArrayList<Integer> channelInds;

    public MontageProcessorMuxGroups(String muxGroupLabel, IEegInstance instEEG)
    {
        super(muxGroupLabel);
        this.channelInds = new ArrayList<>();
        List<VirtualEegChannel> channels = instEEG.getVirtualChannelsOrdered();
        ArrayList<String> channelNames = new ArrayList<>();
        // Positions are taken from getVirtualChannelsOrdered, so process expects the input entry's
        // channels to follow that same order.
        for (int i = 0; i < channels.size(); i++)
        {
            // DICOM tag (003A,0020) Multiplex Group Label
            if (muxGroupLabel.equals(channels.get(i).getMuxGroup().getDicomObject().getString(0x003A0020)))
            {
                channelNames.add(channels.get(i).getLabel());
                channelInds.add(i);
            }
        }
        
        setChannelNames(channelNames.toArray(new String[channelNames.size()]));
    }

    public WaveCacheEntry process(WaveCacheEntry in)
    {
        // When no channel matched, the output entry has zero channels.
        int nChannels = channelInds.size();
        WaveCacheEntry out = WaveCache.createEntry(in.getParams(), nChannels);
        for (int ci = 0; ci < nChannels; ci++)
        {
            int channelIndex = channelInds.get(ci);
            WaveCacheEntryChannel inChannel = in.getChannel(channelIndex);
            WaveSampleBuffer inSampleBuffer = inChannel.getSamples();
            int inSampleCount = inSampleBuffer.getSampleCount();
            byte[] inSamples = inSampleBuffer.getBuffer();

            WaveSampleBuffer outSampleBuffer = new WaveSampleBuffer();
            outSampleBuffer.init(getChannelName(ci), inSampleBuffer.getSampleRate(), inSampleBuffer.getSampleScale(),
                    inSampleBuffer.getSampleOffset(), inSampleCount);
            byte[] outSamples = outSampleBuffer.getBuffer();
            
            // The output buffer is set up with the input's sample count, rate, scale and offset,
            // so the bytes are copied unchanged and the samples come through as they were.
            System.arraycopy(inSamples, 0, outSamples, 0, inChannel.getSizeInBytes());
            out.setChannelSamples(ci, outSampleBuffer);
        }
        return out;
    }
}
