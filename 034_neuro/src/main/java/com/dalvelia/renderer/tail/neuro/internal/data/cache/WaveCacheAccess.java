/*
 * Serves a time range of wave samples from a chunked cache. fetch maps the range in params to
 * chunk indices and asks the filler only for the chunks the cache lacks. onSuccess is reached
 * either directly or through the filler's finish; it records the range, marks which part of each
 * chunk is used, and then notifies the client. The getSamples methods copy the used samples of one
 * chunk, or of all chunks, into a WaveSampleBuffer. Reads depend on params and nChannels, which
 * only a non-prefetch onSuccess sets, so a fetch must complete before getSamples or
 * getChannelCount give meaningful results.
 */
package com.dalvelia.renderer.tail.neuro.internal.data.cache;

import com.dalvelia.renderer.tail.neuro.internal.data.shared.WaveParams;
import com.dalvelia.renderer.tail.neuro.internal.data.shared.WaveSampleBuffer;

public class WaveCacheAccess {
    /**
     * In onSuccess, Client trims the first and last chunk to the requested range, while Server
     * leaves each chunk's used range spanning the whole chunk.
     */
    public enum UsageType {
        Server,
        Client
    };
    private WaveCache cache;
    private UsageType usageType;
    private WaveCacheFiller filler;
    private WaveCacheClient client;
    /**
     * Range of the last completed non-prefetch request; getSamples and getChunkCount build their
     * chunk keys from it, so it changes with each such onSuccess.
     */
    private WaveParams params = new WaveParams();
    /**
     * Channel count of the first chunk of the last completed range; it stays 0 until a
     * non-prefetch onSuccess finds that chunk in the cache.
     */
    private int nChannels;

    /**
     * The cache is created before filler.init(this) because init reads it back through getCache;
     * swapping these lines would hand the filler a null cache.
     */
    public WaveCacheAccess(UsageType usageType, WaveCacheFiller filler, WaveCacheClient client) {
        cache = new WaveCache();
        this.usageType = usageType;
        this.filler = filler;
        this.client = client;
        this.filler.init(this);
    }

    public WaveCache getCache() {
        return cache;
    }

    /**
     * Looks up each chunk covering params' time range under one lruTime and collects the missing
     * chunk indices in a request. With nothing missing, it completes at once through onSuccess on
     * the calling thread. Otherwise the filler owns completion, and the shown fillers call finish
     * before process returns. An exception from the filler reaches the caller, and the client is
     * not notified.
     */
    public void fetch(String requestId, boolean isPrefetch, WaveParams params) throws Exception {

        long lruTime = System.currentTimeMillis();
        int firstChunkIndex = WaveCache.firstSampleMillis2chunkIndex(params.getFirstSampleMillis());
        int lastChunkIndex = WaveCache.lastSampleMillis2chunkIndex(params.getLastSampleMillis());
        WaveCacheRequest fillerRequest = new WaveCacheRequest(requestId, isPrefetch, lruTime, params);
        // One copy is reused for every chunk with only its time range changed, so each key differs
        // from params only in that range.
        WaveParams chunkParams = new WaveParams(params);

        for (int chunkIndex = firstChunkIndex; chunkIndex <= lastChunkIndex; ++chunkIndex) {
            long chunkFirstSampleMillis = WaveCache.chunkIndex2firstSampleMillis(chunkIndex);
            long chunkLastSampleMillis = WaveCache.chunkIndex2lastSampleMillis(chunkIndex);
            chunkParams.setTimeRange(chunkFirstSampleMillis, chunkLastSampleMillis);
            String key = chunkParams.getKey();
            WaveCacheEntry entry = cache.getEntry(key, lruTime);
            if (entry == null) {
                fillerRequest.addChunk(chunkIndex);
            }
        }
        if (fillerRequest.isEmpty()) {
            onSuccess(fillerRequest);
        }
        else {
            filler.process(fillerRequest);
        }
    }

    /**
     * Synchronized so that concurrent completions cannot interleave their updates of params and
     * nChannels.
     */
    protected synchronized void onSuccess(WaveCacheRequest request) {
        // Prefetched chunks only fill the cache; the visible range, channel count and used ranges
        // stay as they were.
        if (request.isPrefetchRequest()) {
            client.onSuccess(this, request);
            return;
        }
        // The shared params take the request's range here, before the loop reads its first and
        // last millis.
        params.set(request.getParams());
        long lruTime = System.currentTimeMillis();
        int firstChunkIndex = WaveCache.firstSampleMillis2chunkIndex(params.getFirstSampleMillis());
        int lastChunkIndex = WaveCache.lastSampleMillis2chunkIndex(params.getLastSampleMillis());
        WaveParams chunkParams = new WaveParams(params);
        for (int chunkIndex = firstChunkIndex; chunkIndex <= lastChunkIndex; ++chunkIndex) {
            long chunkFirstSampleMillis = WaveCache.chunkIndex2firstSampleMillis(chunkIndex);
            long chunkLastSampleMillis = WaveCache.chunkIndex2lastSampleMillis(chunkIndex);
            chunkParams.setTimeRange(chunkFirstSampleMillis, chunkLastSampleMillis);
            String key = chunkParams.getKey();
            WaveCacheEntry entry = cache.getEntry(key, lruTime);
            // A missing chunk is logged and skipped, and the client is still notified; getSamples
            // returns false for it while it stays missing.
            if (entry == null) {
                log("CHUNK NOT LOADED "+chunkIndex+" method onSuccess() key "+key);
            }
            else {
                if (chunkIndex == firstChunkIndex) {
                    nChannels = entry.getChannelCount();
                }
                // Used millis are offsets from the chunk start. For example, a chunk spanning
                // 10000 to 20000 ms with a requested range of 12500 to 17000 ms gives a Client
                // entry 2500 to 7000, while a Server entry gets 0 to 10000.
                long usedChunkFirstSampleMillis = 0;
                long usedChunkLastSampleMillis = chunkLastSampleMillis - chunkFirstSampleMillis;
                if (usageType == UsageType.Client) {
                    if (chunkIndex == firstChunkIndex) {
                        usedChunkFirstSampleMillis = params.getFirstSampleMillis() - chunkFirstSampleMillis;
                    }
                    // Math.min keeps the end inside the chunk when the request's last millis lies
                    // beyond chunkLastSampleMillis.
                    if (chunkIndex == lastChunkIndex) {
                        usedChunkLastSampleMillis =
                          Math.min(params.getLastSampleMillis(), chunkLastSampleMillis) - chunkFirstSampleMillis;
                    }
                }
                entry.setUsedSampleRangeMillis(usedChunkFirstSampleMillis, usedChunkLastSampleMillis);
            }
        }
        client.onSuccess(this, request);
    }

    public long getFirstSampleMillis() {
        return params.getFirstSampleMillis();
    }

    public long getLastSampleMillis() {
        return params.getLastSampleMillis();
    }

    public WaveParams getParams() {
        return params;
    }

    public int getChannelCount() {
        return nChannels;
    }

    /**
     * Counts chunk indices inclusively from the current params; for example, first index 3 and
     * last index 5 give 3 chunks.
     */
    public int getChunkCount() {
        int firstChunkIndex = WaveCache.firstSampleMillis2chunkIndex(params.getFirstSampleMillis());
        int lastChunkIndex = WaveCache.lastSampleMillis2chunkIndex(params.getLastSampleMillis());
        return (lastChunkIndex - firstChunkIndex) + 1;
    }

    /**
     * Copies one channel's used samples from the chunk at the absolute chunkIndex, keyed with the
     * current params' other fields. Returns false, leaving out initialized empty, when that chunk
     * is not cached.
     */
    public boolean getSamples(int channelIndex, int chunkIndex, WaveSampleBuffer out) {

        out.resetWritePos();
        out.init(null, 0, 0, 0, 0);

        long chunkFirstSampleMillis = WaveCache.chunkIndex2firstSampleMillis(chunkIndex);
        long chunkLastSampleMillis = WaveCache.chunkIndex2lastSampleMillis(chunkIndex);
        WaveParams chunkParams = new WaveParams(params);
        chunkParams.setTimeRange(chunkFirstSampleMillis, chunkLastSampleMillis);
        String key = chunkParams.getKey();
        // Passes the cache's current lruTime instead of reading the clock as fetch and onSuccess
        // do.
        long lruTime = cache.getLruTime();
        WaveCacheEntry entry = cache.getEntry(key, lruTime);
        if (entry == null) {
            log("CHUNK NOT LOADED "+chunkIndex+" method getSamples(one chunk) key "+key);
            return false;
        }
        // Sample indices come from the entry's used millis range at this channel's rate; the last
        // index is capped at the channel's sample count, but the first is not.
        int firstSample = entry.getUsedFirstSampleIndex(channelIndex);
        int lastSample = entry.getUsedLastSampleIndex(channelIndex);
        int nSamples = (lastSample - firstSample);
        // samples are stored as 2 bytes each
        int nBytes = nSamples*2;
        WaveCacheEntryChannel channel = entry.getChannel(channelIndex);
        out.init(channel.getSamples().getChannelName(), channel.getSampleRate(), channel.getSampleScale(), channel.getSampleOffset(), nSamples);
        int outOffset = out.getWritePosBytes();
        byte[] outBuf = out.getBuffer();
        // Byte offset of the first used sample at two bytes per sample; for example, sample 640
        // starts at byte 1280.
        int inOffset = firstSample*2;
        byte[] inBuf = channel.getSamples().getBuffer();
        System.arraycopy(inBuf, inOffset, outBuf, outOffset, nBytes);
        out.incWritePosSamples(nSamples);
        return true;
    }

    /**
     * Concatenates one channel's used samples over every chunk of the current range into out. A
     * first pass sums the sample counts so out is sized once, and takes the name, rate, scale and
     * offset from the first chunk only. A second pass then copies each chunk right after the
     * previous one.
     */
    public boolean getSamples(int channelIndex, WaveSampleBuffer out) {

        out.resetWritePos();
        out.init(null, 0, 0, 0, 0);

        int firstChunkIndex = WaveCache.firstSampleMillis2chunkIndex(params.getFirstSampleMillis());
        int lastChunkIndex = WaveCache.lastSampleMillis2chunkIndex(params.getLastSampleMillis());
        int nSamplesTotal = 0;
        String channelName = null;
        double sampleRate = 0;
        double sampleScale = 0;
        double sampleOffset = 0;

        WaveParams chunkParams = new WaveParams(params);
        for (int chunkIndex = firstChunkIndex; chunkIndex <= lastChunkIndex; ++chunkIndex) {

            long chunkFirstSampleMillis = WaveCache.chunkIndex2firstSampleMillis(chunkIndex);
            long chunkLastSampleMillis = WaveCache.chunkIndex2lastSampleMillis(chunkIndex);
            chunkParams.setTimeRange(chunkFirstSampleMillis, chunkLastSampleMillis);
            String key = chunkParams.getKey();
            long lruTime = cache.getLruTime();
            WaveCacheEntry entry = cache.getEntry(key, lruTime);
            if (entry == null) {
                log("CHUNK NOT LOADED "+chunkIndex+" method getSamples(all chunks) key "+key);
                // Returning here leaves out initialized empty.
                return false;
            }

            int firstSample = entry.getUsedFirstSampleIndex(channelIndex);
            int lastSample = entry.getUsedLastSampleIndex(channelIndex);
            int nSamples = (lastSample - firstSample);

            nSamplesTotal += nSamples;

            // Metadata of later chunks is never read.
            if (chunkIndex == firstChunkIndex) {
                WaveCacheEntryChannel channel = entry.getChannel(channelIndex);
                channelName = channel.getSamples().getChannelName();
                sampleRate = channel.getSampleRate();
                sampleScale = channel.getSampleScale();
                sampleOffset = channel.getSampleOffset();
            }
        }
        out.init(channelName, sampleRate, sampleScale, sampleOffset, nSamplesTotal);

        // TODO avoid the sequential read twice of the previous iteration by
        // creating an array of cache entries

        for (int chunkIndex = firstChunkIndex; chunkIndex <= lastChunkIndex; ++chunkIndex) {

            // Each chunk is looked up again; if one is missing now, false is returned with out
            // already holding the earlier chunks' samples.
            long chunkFirstSampleMillis = WaveCache.chunkIndex2firstSampleMillis(chunkIndex);
            long chunkLastSampleMillis = WaveCache.chunkIndex2lastSampleMillis(chunkIndex);
            chunkParams.setTimeRange(chunkFirstSampleMillis, chunkLastSampleMillis);
            String key = chunkParams.getKey();
            long lruTime = cache.getLruTime();
            WaveCacheEntry entry = cache.getEntry(key, lruTime);
            if (entry == null) {
                log("CHUNK NOT LOADED "+chunkIndex);
                return false;
            }

            int firstSample = entry.getUsedFirstSampleIndex(channelIndex);
            int lastSample = entry.getUsedLastSampleIndex(channelIndex);
            int nSamples = (lastSample - firstSample);
            int nBytes = nSamples*2;

            WaveCacheEntryChannel channel = entry.getChannel(channelIndex);

            int outOffset = out.getWritePosBytes();
            byte[] outBuf = out.getBuffer();
            int inOffset = firstSample*2;
            byte[] inBuf = channel.getSamples().getBuffer();
            System.arraycopy(inBuf, inOffset, outBuf, outOffset, nBytes);
            out.incWritePosSamples(nSamples);
        }
        return true;
    }

    /**
     * Prints to standard output, prefixed with the runtime class name and the cache's name.
     */
    protected void log(Object o) {
        System.out.println(getClass().getSimpleName()+"["+cache.getName()+"]: "+o);
    }
}
