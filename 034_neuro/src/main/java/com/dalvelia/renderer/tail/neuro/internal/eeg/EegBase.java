/*
 * Wraps one EEG source and serves its samples through a wave cache, turning a display state into
 * chunks of per-channel sample buffers. The static creators build the source from an instance, a
 * channel and a dataset number, and the constructor hands the source's cache filler to a
 * server-side cache access with this object as its client. Montage, filter, timing and processing
 * calls pass straight to the source. getChunks fetches into the cache and reads samples back out
 * while holding the cache access's lock.
 */
package com.dalvelia.renderer.tail.neuro.internal.eeg;

import com.dalvelia.dicom.IEegInstance;
import com.dalvelia.renderer.tail.neuro.internal.EegSource;
import com.dalvelia.renderer.tail.neuro.internal.IEegSource;
import com.dalvelia.renderer.tail.neuro.internal.NeuroState;
import com.dalvelia.renderer.tail.neuro.internal.data.cache.WaveCache;
import com.dalvelia.renderer.tail.neuro.internal.data.cache.WaveCacheAccess;
import com.dalvelia.renderer.tail.neuro.internal.data.cache.WaveCacheClient;
import com.dalvelia.renderer.tail.neuro.internal.data.cache.WaveCacheRequest;
import com.dalvelia.renderer.tail.neuro.internal.data.shared.WaveSampleBuffer;
import com.dalvelia.renderer.tail.neuro.internal.marker.Markers;
import com.dalvelia.renderer.tail.neuro.internal.processing.Processing;

import org.json.JSONArray;

/**
 * Registered as the cache client, but onSuccess is empty, so fetched data is read directly after
 * fetch returns rather than in a callback.
 */
public class EegBase implements WaveCacheClient
{
  // ##########################################################################
  // # Static creators
  // ##########################################################################

  public static EegBase create(IEegInstance instEEG, String chan, int dsNumber)
  {
    // Passes false for nativeSourceOnly, leaving the choice of source to EegSource.createSource.
    return create(instEEG, chan, dsNumber, false);
  }

  public static EegBase create(IEegInstance instEEG, String chan, int dsNumber,
      boolean nativeSourceOnly)
  {
    // The source is created first; the constructor then builds the cache access from that source's
    // filler.
    return new EegBase(EegSource.createSource(instEEG, chan, dsNumber,
        nativeSourceOnly));
  }

  // ##########################################################################
  // # Attributes
  // ##########################################################################

  protected EegProcessing[] processings;

  // cache
  protected IEegSource source;
  /**
   * Also the lock object in getChunks, so fetches and reads through one EegBase run one caller at
   * a time.
   */
  protected WaveCacheAccess cacheAccess;

  // ##########################################################################
  // # Constructor
  // ##########################################################################

  public EegBase(IEegSource source)
  {
    this.source = source;

    // Server usage, fed by the source's filler, with this object notified as client.
    this.cacheAccess = new WaveCacheAccess(WaveCacheAccess.UsageType.Server,
        source.getWaveCacheFiller(), this);
    this.cacheAccess.getCache().setName("EegBase");
  }

  // ##########################################################################
  // # Cache
  // ##########################################################################

  public void clearCache()
  {
    cacheAccess.getCache().clear();
  }

  /**
   * Forwards to the cache, which decides which trailing entries minTimeMillis selects.
   */
  public void removeLastCacheEntries(long minTimeMillis)
  {
    cacheAccess.getCache().removeLastCacheEntries(minTimeMillis);
  }

  // ##########################################################################
  // # Source
  // ##########################################################################

  public IEegSource getSource()
  {
    return this.source;
  }

  public String getInfo()
  {
    return source.getInfo();
  }

  // ##########################################################################
  // # Delegate
  // ##########################################################################

  public void handleStreamingEnd()
  {
    source.handleStreamingEnd();
  }

  public long getAcquisitionTimeMillis()
  {
    return source.getAcquisitionTimeMillis();
  }

  public long getTotalTimeMillis()
  {
    return source.getTotalTimeMillis();
  }

  // ##########################################################################
  // # Montages
  // ##########################################################################

  public String getMontageDefault()
  {
    return source.getMontageDefault();
  }

  public int getMontageCount()
  {
    return source.getMontageCount();
  }

  public EegMontage getMontage(int index)
  {
    return source.getMontage(index);
  }

  public JSONArray getMontagesComm()
  {
    // One JSON object per montage, in index order; an empty array when the source reports no
    // montages.
    JSONArray monts = new JSONArray();
    int nMontages = this.getMontageCount();
    for (int i = 0; i < nMontages; i++) {
      monts.put(this.getMontage(i).getMontageComm());
    }
    return monts;
  }

  // ##########################################################################
  // # Filters
  // ##########################################################################

  public JSONArray getFiltersHiComm()
  {
    return source.getFiltersHi();
  }

  public JSONArray getFiltersLoComm()
  {
    return source.getFiltersLo();
  }

  public EegProcessing[] getProcessings()
  {
    return processings;
  }

  // ##########################################################################
  // # Samples
  // ##########################################################################

  public EegChunk getChunk(NeuroState state) throws Exception
  {
    // Asks for the combined form, so the returned array always holds exactly one chunk spanning
    // the whole fetched range.
    return getChunks(state, true)[0];
  }

  public EegChunk[] getChunks(NeuroState state) throws Exception
  {
    // One chunk per cache chunk index in the fetched range.
    return getChunks(state, false);
  }

  private EegChunk[] getChunks(NeuroState state, boolean oneChunk)
      throws Exception
  {
    // No request id and not a prefetch: a direct fetch whose results are read right after it
    // returns.
    String requestId = null;
    boolean isPrefetch = false;
    // Holding the lock from fetch through the last read keeps the channel count, range and samples
    // read below tied to this fetch, not to one started by another thread on this object.
    synchronized (cacheAccess) {
      cacheAccess.fetch(requestId, isPrefetch, state.toParams());

      int nChannels = cacheAccess.getChannelCount();
      // Converts the fetched time range to the indices of the cache chunks holding its first and
      // last samples; both ends are inclusive.
      int firstChunkIndex = WaveCache
          .firstSampleMillis2chunkIndex(cacheAccess.getFirstSampleMillis());
      int lastChunkIndex = WaveCache
          .lastSampleMillis2chunkIndex(cacheAccess.getLastSampleMillis());

      EegChunk[] chunks;
      if (oneChunk) {
        // one combined chunk
        chunks = new EegChunk[1];
        chunks[0] = new EegChunk(firstChunkIndex, lastChunkIndex, nChannels);
        EegChunk chunk = chunks[0];
        for (int channelIndex = 0; channelIndex < nChannels; channelIndex++) {
          WaveSampleBuffer sampleBuf = chunk.getChannel(channelIndex);
          // Overload without a chunk index, filling one buffer per channel for the combined chunk.
          cacheAccess.getSamples(channelIndex, sampleBuf);
        }
      } else {
        // multiple chunks
        int nChunks = lastChunkIndex - firstChunkIndex + 1;
        chunks = new EegChunk[nChunks];
        for (int chunkIndex = firstChunkIndex; chunkIndex <= lastChunkIndex; chunkIndex++) {
          EegChunk chunk = new EegChunk(chunkIndex, nChannels);
          chunks[chunkIndex - firstChunkIndex] = chunk;
          EegChunk chunkRef = chunk;
          for (int channelIndex = 0; channelIndex < nChannels; channelIndex++) {
            WaveSampleBuffer sampleBuf = chunkRef.getChannel(channelIndex);
            // Chunk-indexed overload, so each buffer is filled for its own cache chunk.
            cacheAccess.getSamples(channelIndex, chunkIndex, sampleBuf);
          }
        }
      }
      return chunks;
    }
  }

  /**
   * Left empty because getChunks reads the cache itself right after fetch.
   */
  @Override
  public void onSuccess(WaveCacheAccess waveCacheAccess,
      WaveCacheRequest request)
  {
    // nothing
  }

  // ##########################################################################
  // # Processing
  // ##########################################################################

  /**
   * Processing, delegated to the source.
   */
  public void doProcess(Processing processing, Markers markers,
      String dest, int maxProcessingResults)
  {
    source.doProcess(processing, markers, dest, maxProcessingResults);
  }

  // ##########################################################################
  // # Debug
  // ##########################################################################

  @Override
  public String toString()
  {
    StringBuilder buf = new StringBuilder();
    // Each getter here calls the source, so the text reflects the source's current state.
    buf.append("Total time:      ").append(getTotalTimeMillis()).append("\n");
    buf.append("Default montage: ").append(getMontageDefault()).append("\n");
    int nMontages = getMontageCount();
    for (int i = 0; i < nMontages; i++) {
      buf.append("  ").append(getMontage(i)).append("\n");
    }
    return buf.toString();
  }

  protected void log(Object o)
  {
    // Uses the runtime class's simple name, so subclasses log under their own name.
    System.out.println(getClass().getSimpleName() + ": " + o);
  }

}
