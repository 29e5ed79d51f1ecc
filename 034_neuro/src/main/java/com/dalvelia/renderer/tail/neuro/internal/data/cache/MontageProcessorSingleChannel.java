/*
 * Extracts one channel by its position into a new one-channel entry. The montage name also serves
 * as the sole channel label.
 */
package com.dalvelia.renderer.tail.neuro.internal.data.cache;

import com.dalvelia.renderer.tail.neuro.internal.data.shared.WaveSampleBuffer;

public class MontageProcessorSingleChannel extends MontageProcessor
{
    private int channelIndex;

    public MontageProcessorSingleChannel(String label, int channelIndex)
    {
        super(label);
        
        this.channelIndex = channelIndex;

        String[] outChannelNames = { label };
        setChannelNames(outChannelNames);
    }

    public WaveCacheEntry process(WaveCacheEntry in)
    {
        // channelIndex is not checked against the input's channel count here.
        WaveCacheEntry out = WaveCache.createEntry(in.getParams(), 1);
        WaveCacheEntryChannel inChannel = in.getChannel(channelIndex);
        WaveSampleBuffer inSampleBuffer = inChannel.getSamples();
        int inSampleCount = inSampleBuffer.getSampleCount();
        byte[] inSamples = inSampleBuffer.getBuffer();

        WaveSampleBuffer outSampleBuffer = new WaveSampleBuffer();
        outSampleBuffer.init(getChannelName(0), inSampleBuffer.getSampleRate(), inSampleBuffer.getSampleScale(),
                inSampleBuffer.getSampleOffset(), inSampleCount);
        byte[] outSamples = outSampleBuffer.getBuffer();
        
        // The output buffer carries the input's sample count, rate, scale and offset, so the raw
        // bytes are copied with no conversion.
        System.arraycopy(inSamples, 0, outSamples, 0, inChannel.getSizeInBytes());
        out.setChannelSamples(0, outSampleBuffer);
        return out;
    }
}
