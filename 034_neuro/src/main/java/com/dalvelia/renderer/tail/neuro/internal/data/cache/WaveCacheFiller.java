/*
 * Base for the sources that load missing chunks into the cache. WaveCacheAccess calls init with
 * itself in its constructor, which gives the filler the cache. A subclass's process then builds
 * entries, stores each through addToCache, and calls finish to hand the request back to onSuccess.
 * Montage processors are kept both in insertion order and by lower-cased name.
 */
package com.dalvelia.renderer.tail.neuro.internal.data.cache;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class WaveCacheFiller {
    public enum Type {
        Sync,
        ASync
    }
    private Type type;
    private WaveCacheAccess waveCacheAccess;
    private WaveCache waveCache;
    private ArrayList<MontageProcessor> montageProcessorsList = new ArrayList<MontageProcessor>();
    private HashMap<String, MontageProcessor> montageProcessorsHash = new HashMap<String, MontageProcessor>();

    public WaveCacheFiller(Type type) {
        this.type = type;
    }

    public void init(WaveCacheAccess waveCacheAccess) {
        this.waveCacheAccess = waveCacheAccess;
        waveCache = waveCacheAccess.getCache();
    }

    public Type getType() {
        return type;
    }

    public WaveCacheAccess getWaveCacheAccess() {
        return waveCacheAccess;
    }

    public WaveCache getWaveCache() {
        return waveCache;
    }

    /**
     * A later processor whose name matches ignoring case replaces the earlier one in lookups by
     * name, but both stay in the list.
     */
    public void addMontageProcessor(MontageProcessor montageProcessor) {
        montageProcessorsList.add(montageProcessor);
        montageProcessorsHash.put(montageProcessor.getName().toLowerCase(), montageProcessor);
    }

    public int getMontageProcessorCount() {
        return montageProcessorsList.size();
    }

    public String getMontageProcessorName(int i) {
        return montageProcessorsList.get(i).getName();
    }

    /**
     * Returns null when no processor matches, which WaveCacheFillerNative treats as no montage.
     */
    public MontageProcessor getMontageProcessor(String montage) {
        return montageProcessorsHash.get(montage.toLowerCase());
    }

    public MontageProcessor getMontageProcessor(int i) {
        return montageProcessorsList.get(i);
    }

    public abstract void process(WaveCacheRequest request) throws Exception;

    /**
     * Prefetched entries go through addPrefetchedEntry without the request's lru time.
     */
    protected void addToCache(WaveCacheRequest request, WaveCacheEntry entry) {
        if (!request.isPrefetchRequest()) {
            waveCache.addEntry(entry, request.getLruTime());
        }
        else {
            waveCache.addPrefetchedEntry(entry);
        }
    }

    protected void finish(WaveCacheRequest request) {
        waveCacheAccess.onSuccess(request);
    }
}
