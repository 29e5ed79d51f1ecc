/*
 * Duplicates every input channel. The output has twice as many channels: the first half is
 * labelled "(1) " plus the input label and the second half "(2) " plus the input label. For inputs
 * A, B and C the outputs are (1) A, (1) B, (1) C, (2) A, (2) B, (2) C, and each is a byte copy of
 * its source.
 */
package com.dalvelia.renderer.tail.neuro.internal.data.cache;

import com.dalvelia.dicom.instances.VirtualEegChannel;
import com.dalvelia.renderer.tail.neuro.internal.data.shared.WaveSampleBuffer;

import java.util.List;

public class MontageProcessorTest extends MontageProcessor
{
    public MontageProcessorTest(List<VirtualEegChannel> channels)
    {
        super("Test");
        int nInChannels = channels.size();
        int nOutChannels = nInChannels * 2;
        String[] outChannelNames = new String[nOutChannels];
        for (int i = 0; i < nInChannels; i++)
        {
            String inChannelName = channels.get(i).getLabel();
            outChannelNames[i] = "(1) " + inChannelName;
            outChannelNames[i + nInChannels] = "(2) " + inChannelName;
        }
        setChannelNames(outChannelNames);
    }

    public WaveCacheEntry process(WaveCacheEntry in)
    {
        // The channel count comes from the entry, but labels come from the constructor's list by
        // output index, so the entry must have exactly as many channels as that list.
        int nInChannels = in.getChannelCount();
        int nOutChannels = nInChannels * 2;
        WaveCacheEntry out = WaveCache.createEntry(in.getParams(), nOutChannels);
        for (int inChannelIndex = 0; inChannelIndex < nInChannels; inChannelIndex++)
        {
            WaveCacheEntryChannel inChannel = in.getChannel(inChannelIndex);
            WaveSampleBuffer inSampleBuffer = inChannel.getSamples();
            int inSampleCount = inSampleBuffer.getSampleCount();
            byte[] inSamples = inSampleBuffer.getBuffer();

            for (int copy = 0; copy < 2; copy++)
            {
                // Follows the label layout: input 1 of 3 goes to outputs 1 and 4.
                int outChannelIndex = copy * nInChannels + inChannelIndex;

                WaveSampleBuffer outSampleBuffer = new WaveSampleBuffer();
                outSampleBuffer.init(getChannelName(outChannelIndex), inSampleBuffer.getSampleRate(),
                        inSampleBuffer.getSampleScale(), inSampleBuffer.getSampleOffset(), inSampleCount);
                byte[] outSamples = outSampleBuffer.getBuffer();
                
                System.arraycopy(inSamples, 0, outSamples, 0, inChannel.getSizeInBytes());
                out.setChannelSamples(outChannelIndex, outSampleBuffer);
            }
        }
        return out;
    }
}
