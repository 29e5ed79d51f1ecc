/*
 * A size-bounded least-recently-used store of WaveCacheEntry objects keyed by entry key. It uses a
 * clock that callers advance by passing times in. Entries are held both in a map for lookup and in
 * a list for eviction order, and the list is sorted by time only when space has to be freed.
 * Before each insert it evicts only entries older than the current clock, so it can stay above its
 * limit. Static helpers convert sample times to one-second chunk indices and back.
 */
package com.dalvelia.renderer.tail.neuro.internal.data.cache;

import com.dalvelia.renderer.tail.neuro.internal.data.shared.WaveParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class WaveCache
{
    public final static long ChunkSizeMillis = 1000; // 1-second chunks
    /**
     * entryHash and entryList hold the same entries; curSizeBytes is the sum of their sizes.
     */
    private HashMap<String,WaveCacheEntry> entryHash = new HashMap<String,WaveCacheEntry>();
    private ArrayList<WaveCacheEntry> entryList = new ArrayList<WaveCacheEntry>();
    private long curSizeBytes;
    private long maxSizeBytes;
    /**
     * Highest time passed in so far; only clear resets it.
     */
    private long lruTime;
    private Comparator<WaveCacheEntry> sorter;
    /**
     * True while entryList is known to be in ascending lruTime order.
     */
    private boolean isSorted = true;
    private String name;

    protected WaveCache()
    {
        this(40L * 1024 * 1024);
    }

    public WaveCache(long maxSizeBytes)
    {
        this.maxSizeBytes = maxSizeBytes;
        sorter = new Comparator<WaveCacheEntry>()
        {
            public int compare(WaveCacheEntry o1, WaveCacheEntry o2)
            {
                return Long.compare(o1.getLruTime(), o2.getLruTime());
            }
        };
    }
    
    public String getName()
    {
        return name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public long getLruTime()
    {
        return lruTime;
    }

    /**
     * Raises the clock to lruTime and stamps a found entry with it. The stamp can even lower the
     * entry's time, so the list is marked unsorted.
     */
    public synchronized WaveCacheEntry getEntry(String key, long lruTime)
    {
        if (lruTime > this.lruTime)
            this.lruTime = lruTime;
        WaveCacheEntry entry = entryHash.get(key);
        if (entry != null)
        {
            entry.setLruTime(lruTime);
            isSorted = false;
        }
        return entry;
    }

    public void addEntry(WaveCacheEntry entry, long lruTime)
    {
        _addEntry(entry, lruTime);
    }

    /**
     * Stamps the entry one below the clock. That makes it evictable, whereas entries at the
     * current clock are kept.
     */
    public void addPrefetchedEntry(WaveCacheEntry entry)
    {
        _addEntry(entry, lruTime-1);
    }
    
    public synchronized void clear()
    {
        curSizeBytes = 0;
        lruTime = 0;
        entryHash.clear();
        entryList.clear();
        isSorted = true;
    }
    
    /**
     * Drops every entry whose last sample time is at or after minTimeMillis. The i-- revisits the
     * slot that the removal shifted. Removing entries keeps the list order, so isSorted stays
     * valid.
     */
    public synchronized void removeLastCacheEntries(long minTimeMillis)
    {
        for (int i = 0; i < entryList.size(); i++)
        {
            WaveCacheEntry entry = entryList.get(i);
            if (entry.getLastSampleMillis() >= minTimeMillis)
            {
                curSizeBytes -= entry.getSizeInBytes();
                entryList.remove(i);
                entryHash.remove(entry.getKey());
                i--;
            }
        }
    }

    private synchronized void _addEntry(WaveCacheEntry entry, long lruTime)
    {
        if (lruTime > this.lruTime)
        {
            this.lruTime = lruTime;
        }
        
        // free runs before the new entry's size is counted, so after an add the cache can sit
        // above maxSizeBytes until the next add.
        free();
        
        entry.setLruTime(lruTime);
        curSizeBytes += entry.getSizeInBytes();
        entryList.add(entry);
        entryHash.put(entry.getKey(), entry);
        // Appending an entry older than the clock can break the ascending order. For example, with
        // clock 10, adding an entry at 9 after entries at 10 does so.
        if (entry.getLruTime() < this.lruTime)
        {
            isSorted = false;
        }
    }

    /**
     * Sorts oldest first, then removes from the front until the size is within the limit or an
     * entry at the current clock is reached. With max 100 and entries (t3, 20 B), (t5, 20 B) and
     * (t10, 90 B) at clock 10, removing t3 gives 110 and removing t5 gives 90, where it stops.
     */
    private synchronized void free()
    {
        if (curSizeBytes <= maxSizeBytes)
            return;

        if (!isSorted)
        {
            Collections.sort(entryList, sorter);
            isSorted = true;
        }

        long oldSizeBytes = curSizeBytes;
        for (int i = 0; i < entryList.size(); i++)
        {
            WaveCacheEntry entry = entryList.get(i);
            if (entry.getLruTime() >= lruTime)
                break;
            curSizeBytes -= entry.getSizeInBytes();
            entryList.remove(i);
            entryHash.remove(entry.getKey());
            i--;
            
            log("rem key " + entry.getKey() + " chunk " + firstSampleMillis2chunkIndex(entry.getFirstSampleMillis()) + " montage " + entry.getMontage() + ", timeRange " + entry.getFirstSampleMillis() + " .. " + entry.getLastSampleMillis() + ", cacheSize " + curSizeBytes);
            
            if (curSizeBytes <= maxSizeBytes)
                break;
        }

        if (oldSizeBytes != curSizeBytes)
            log("free() cacheSize " + oldSizeBytes + " -> " + curSizeBytes);
    }

    protected void log(Object o)
    {
        System.out.println(getClass().getSimpleName() + "[" + name + "]: " + o);
    }

    public final static WaveCacheEntry createEntry(WaveParams params, int nChannels)
    {
        return new WaveCacheEntry(params, nChannels);
    }

    public final static int firstSampleMillis2chunkIndex(long firstSampleMillis)
    {
        return (int)(firstSampleMillis / ChunkSizeMillis);
    }

    /**
     * Treats lastSampleMillis as exclusive: 2000 maps to chunk 1 and 2001 to chunk 2.
     */
    public final static int lastSampleMillis2chunkIndex(long lastSampleMillis)
    {
        return (int)((lastSampleMillis - 1) / ChunkSizeMillis);
    }

    public final static long chunkIndex2firstSampleMillis(int chunkIndex)
    {
        return (long)chunkIndex * ChunkSizeMillis;
    }

    /**
     * Returns the exclusive end; chunk 2 spans 2000 up to 3000.
     */
    public final static long chunkIndex2lastSampleMillis(int chunkIndex)
    {
        return (long)(chunkIndex + 1) * ChunkSizeMillis;
    }
}
