/*
 * Wraps one channel's sample buffer, passing through its count, byte size and scaling, and
 * converts millis to a sample index at the channel's rate.
 */
package com.dalvelia.renderer.tail.neuro.internal.data.cache;

import com.dalvelia.renderer.tail.neuro.internal.data.shared.WaveSampleBuffer;

public class WaveCacheEntryChannel {
    private WaveSampleBuffer samples;

    public WaveCacheEntryChannel(WaveSampleBuffer samples) {
        this.samples = samples;
    }

    public int getSampleCount() {
        return samples.getSampleCount();
    }

    public int getSizeInBytes() {
        return samples.getByteCount();
    }

    public WaveSampleBuffer getSamples() {
        return samples;
    }

    public double getSampleRate() {
        return samples.getSampleRate();
    }

    public double getSampleScale() {
        return samples.getSampleScale();
    }

    public double getSampleOffset() {
        return samples.getSampleOffset();
    }

    /**
     * Rounds to the nearest sample by adding 0.5 before truncating; for example, 2500 ms at 256 Hz
     * gives 640.5, which becomes 640.
     */
    public int millis2samples(long millis) {
        return (int)((getSampleRate() * ((double) millis / 1000)) + 0.5);
    }
}
