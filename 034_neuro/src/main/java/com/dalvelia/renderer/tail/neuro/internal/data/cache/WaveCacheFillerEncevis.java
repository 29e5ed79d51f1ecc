/*
 * Fills each missing chunk synchronously from the server. For every chunk in the request, the
 * server returns one sample buffer per channel, and these become the channels of a new entry
 * stored in the cache.
 */
package com.dalvelia.renderer.tail.neuro.internal.data.cache;

import com.dalvelia.renderer.tail.neuro.internal.EnceServer;
import com.dalvelia.renderer.tail.neuro.internal.data.shared.WaveParams;
import com.dalvelia.renderer.tail.neuro.internal.data.shared.WaveSampleBuffer;

public class WaveCacheFillerEncevis extends WaveCacheFiller {
    private EnceServer server;

    public WaveCacheFillerEncevis(EnceServer server) {
        super(Type.Sync);
        this.server = server;
    }

    @Override
    public void process(WaveCacheRequest request) throws Exception {

        int nChunks = request.getChunkCount();
        WaveParams chunkParams = new WaveParams(request.getParams());

        for (int chunkIndex=0; chunkIndex<nChunks; ++chunkIndex) {

            long chunkFirstSampleMillis = request.getChunkFirstSampleMillis(chunkIndex);
            long chunkLastSampleMillis = request.getChunkLastSampleMillis(chunkIndex);
            chunkParams.setTimeRange(chunkFirstSampleMillis, chunkLastSampleMillis);
            // The channel count comes from what the server returns for this chunk, so entries of
            // different chunks may hold different counts.
            WaveSampleBuffer[] waveSampleBufs = server.initView(chunkParams);

            int nChannels = waveSampleBufs.length;

            WaveCacheEntry entry = WaveCache.createEntry(chunkParams, nChannels);
            for (int channelIndex=0; channelIndex<nChannels; ++channelIndex) {
                WaveSampleBuffer waveSampleBuf = waveSampleBufs[channelIndex];
                entry.setChannelSamples(channelIndex  , waveSampleBuf);
            }
            addToCache(request, entry);
        }
        // Reached only after every chunk is cached; an exception from initView leaves the earlier
        // chunks cached and skips finish.
        finish(request);
    }
}
