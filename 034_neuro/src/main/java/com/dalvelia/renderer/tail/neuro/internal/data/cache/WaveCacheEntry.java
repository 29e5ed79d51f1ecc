/*
 * Holds one cached chunk: a copy of its params, whose key identifies it, one sample buffer per
 * channel, a running byte size and an lru time. The used range is set relative to the chunk start
 * and converted per channel into sample indices, so readers copy only part of each buffer.
 */
package com.dalvelia.renderer.tail.neuro.internal.data.cache;

import com.dalvelia.renderer.tail.neuro.internal.data.shared.WaveParams;
import com.dalvelia.renderer.tail.neuro.internal.data.shared.WaveSampleBuffer;

public class WaveCacheEntry {
    private WaveParams params;
    private WaveCacheEntryChannel[] channels;
    /**
     * Both used millis are offsets from the chunk's first millis, not absolute times; they stay 0
     * until setUsedSampleRangeMillis is called.
     */
    private long usedFirstSampleMillis;
    private long usedLastSampleMillis;
    /**
     * Sum of the byte counts of the channels added through setChannelSamples.
     */
    private int sizeInBytes;
    private long lruTime;

    /**
     * Channel slots start null, and each must be filled through setChannelSamples before
     * getChannel or the used-index methods are called for it.
     */
    public WaveCacheEntry(WaveParams params, int nChannels) {
        this.params = new WaveParams(params);
        this.channels = new WaveCacheEntryChannel[nChannels];
    }

    public String getKey() {
        return params.getKey();
    }

    public WaveParams getParams() {
        return params;
    }

    public String getMontage() {
        return params.getMontage();
    }

    public long getFirstSampleMillis() {
        return params.getFirstSampleMillis();
    }

    public long getLastSampleMillis() {
        return params.getLastSampleMillis();
    }

    public long getLruTime() {
        return lruTime;
    }

    public void setLruTime(long lruTime) {
        this.lruTime = lruTime;
    }

    public int getSizeInBytes() {
        return sizeInBytes;
    }

    public int getChannelCount() {
        return channels.length;
    }

    public WaveCacheEntryChannel getChannel(int channelIndex) {
        return channels[channelIndex];
    }

    public void setChannelSamples(int channelIndex, WaveSampleBuffer samples) {
        WaveCacheEntryChannel channel = new WaveCacheEntryChannel(samples);
        channels[channelIndex] = channel;
        sizeInBytes += channel.getSizeInBytes();
    }

    public long getUsedFirstSampleMillis() {
        return usedFirstSampleMillis;
    }

    public long getUsedLastSampleMillis() {
        return usedLastSampleMillis;
    }

    public int getUsedFirstSampleIndex(int channelIndex) {
        WaveCacheEntryChannel channel = getChannel(channelIndex);
        return channel.millis2samples(usedFirstSampleMillis);
    }

    /**
     * Capped at the buffer's sample count, since the used end in millis may convert to an index
     * past the samples the channel holds.
     */
    public int getUsedLastSampleIndex(int channelIndex) {
        WaveCacheEntryChannel channel = getChannel(channelIndex);
        int max = channel.getSamples().getSampleCount();
        return Math.min(max, channel.millis2samples(usedLastSampleMillis));
    }

    public void setUsedSampleRangeMillis(long usedFirstSampleMillis, long usedLastSampleMillis) {
        this.usedFirstSampleMillis = usedFirstSampleMillis;
        this.usedLastSampleMillis = usedLastSampleMillis;
    }

    /**
     * Copies the scalar fields and wraps a clone of each channel's sample buffer in a new channel;
     * params are copied by the constructor.
     */
    public WaveCacheEntry createClone() {
        WaveCacheEntry clone = new WaveCacheEntry(params, channels.length);
        clone.usedFirstSampleMillis = usedFirstSampleMillis;
        clone.usedLastSampleMillis = usedLastSampleMillis;
        clone.sizeInBytes = sizeInBytes;
        clone.lruTime = lruTime;
        for (int i=0; i<channels.length; ++i) {
            clone.channels[i] = new WaveCacheEntryChannel(channels[i].getSamples().createClone());
        }
        return clone;
    }
}
