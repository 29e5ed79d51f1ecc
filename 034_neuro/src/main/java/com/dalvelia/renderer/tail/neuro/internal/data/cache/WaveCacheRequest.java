/*
 * Describes one fetch: an id, whether it is a prefetch, the lru time taken when it was built, a
 * copy of the params, and the absolute indices of the chunks the cache lacked. fetch adds those
 * indices in ascending order, and fillers iterate them by position.
 */
package com.dalvelia.renderer.tail.neuro.internal.data.cache;

import com.dalvelia.renderer.tail.neuro.internal.data.shared.WaveParams;

import java.util.ArrayList;

public class WaveCacheRequest {
    private String id;
    private boolean isPrefetchRequest;
    private WaveParams params;
    private long lruTime;

    private ArrayList<Integer> chunkIds = new ArrayList<Integer>();

    public WaveCacheRequest(String id, boolean isPrefetchRequest, long lruTime, WaveParams params) {
        this.id = id;
        this.isPrefetchRequest = isPrefetchRequest;
        this.lruTime = lruTime;
        this.params = new WaveParams(params);
    }

    public String getId() {
        return id;
    }

    public boolean isPrefetchRequest() {
        return isPrefetchRequest;
    }

    public long getLruTime() {
        return lruTime;
    }

    public WaveParams getParams() {
        return params;
    }

    public boolean isEmpty() {
        if (getChunkCount() == 0) {
            return true;
        }
        return false;
    }

    public int getChunkCount() {
        return chunkIds.size();
    }

    /**
     * chunkIndex is a position in the list, not a chunk index; for example, with chunks 7 and 9
     * missing, position 1 gives the first millis of chunk 9.
     */
    public long getChunkFirstSampleMillis(int chunkIndex) {
        return WaveCache.chunkIndex2firstSampleMillis(chunkIds.get(chunkIndex));
    }

    public long getChunkLastSampleMillis(int chunkIndex) {
        return WaveCache.chunkIndex2lastSampleMillis(chunkIds.get(chunkIndex));
    }

    public int getChunkId(int chunkIndex) {
        return chunkIds.get(chunkIndex);
    }

    /**
     * The order of calls sets the order in which fillers load chunks; duplicates are kept.
     */
    public void addChunk(int chunkId) {
        this.chunkIds.add(chunkId);
    }
}
