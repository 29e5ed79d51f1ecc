/*
 * Fills each missing chunk synchronously from an EEG instance. It reads every ordered virtual
 * channel into a new buffer and builds an entry of the recorded signals. That entry then passes
 * through the montage processor named in the request params, if one is registered. The resulting
 * entry is cached, and after all chunks finish notifies the access.
 */
package com.dalvelia.renderer.tail.neuro.internal.data.cache;

import com.dalvelia.dicom.IEegInstance;
import com.dalvelia.dicom.instances.VirtualEegChannel;
import com.dalvelia.renderer.tail.neuro.internal.data.shared.WaveParams;
import com.dalvelia.renderer.tail.neuro.internal.data.shared.WaveSampleBuffer;

import java.util.List;

public class WaveCacheFillerNative extends WaveCacheFiller {
    protected IEegInstance instEEG;

    public WaveCacheFillerNative(IEegInstance instEEG) {
        super(Type.Sync);
        this.instEEG = instEEG;
    }

    @Override
    public void process(WaveCacheRequest request) throws Exception {
        // Looked up once per request, ignoring case; null leaves the recorded entry unchanged.
        MontageProcessor montageProcessor =
          getMontageProcessor(request.getParams().getMontage());
        List<VirtualEegChannel> channels = instEEG.getVirtualChannelsOrdered();
        int nChannels = channels.size();

        int nChunks = request.getChunkCount();
        WaveParams chunkParams = new WaveParams(request.getParams());
        for (int chunkIndex=0; chunkIndex<nChunks; ++chunkIndex) {

            long chunkFirstSampleMillis = request.getChunkFirstSampleMillis(chunkIndex);
            long chunkLastSampleMillis = request.getChunkLastSampleMillis(chunkIndex);
            chunkParams.setTimeRange(chunkFirstSampleMillis, chunkLastSampleMillis);

            WaveCacheEntry entryRecorded = WaveCache.createEntry(chunkParams, nChannels);

            for (int channelIndex=0; channelIndex<channels.size(); ++channelIndex) {

                VirtualEegChannel channel = channels.get(channelIndex);

                // Clamps the end to the data the channel has available, so a chunk reaching past
                // it gets fewer samples.
                long clampedChunkLastSampleMillis =
                  Math.min(chunkLastSampleMillis, channel.getAvailableSamplesMillis());
                int sampleCount = (int) channel.millis2samples(clampedChunkLastSampleMillis-chunkFirstSampleMillis);
                // A chunk starting after the available data gives a negative span, so the buffer
                // then holds zero samples.
                if (sampleCount < 0) {
                    sampleCount = 0;
                }

                WaveSampleBuffer waveSampleBuf = new WaveSampleBuffer();
                waveSampleBuf.init(channel.getLabel(), channel.getSamplingFrequency(),
                  channel.getSampleScale(), channel.getSampleOffset(), sampleCount);

                // Passes the clamped range, so the span written matches the buffer sized by
                // sampleCount.
                channel.write(chunkFirstSampleMillis, clampedChunkLastSampleMillis, waveSampleBuf.getBuffer());
                entryRecorded.setChannelSamples(channelIndex, waveSampleBuf);
            }

            WaveCacheEntry entryMontage;

            if (montageProcessor == null) {
                entryMontage = entryRecorded;
            }
            else {
                // The processor returns the entry that gets cached, so the recorded entry itself
                // is not stored.
                entryMontage = montageProcessor.process(entryRecorded);
            }
            addToCache(request, entryMontage);
        }
        finish(request);
    }
}
