/*
 * Holds one sample buffer per channel for a run of consecutive cache chunks, either a single chunk
 * or a combined inclusive span, and joins arrays of such chunks into one buffer. Chunk indices are
 * inclusive on both ends.
 */
package com.dalvelia.renderer.tail.neuro.internal.eeg;

import com.dalvelia.renderer.tail.neuro.internal.data.shared.WaveSampleBuffer;

public class EegChunk
{
  protected int firstCacheChunkIndex;
  protected int lastCacheChunkIndex;
  protected WaveSampleBuffer[] channels;

  public EegChunk(int cacheChunkIndex, int nChannels)
  {
    // The same index as first and last makes a chunk of exactly one cache chunk.
    this(cacheChunkIndex, cacheChunkIndex, nChannels);
  }

  public EegChunk(int firstCacheChunkIndex, int lastCacheChunkIndex,
      int nChannels)
  {
    this.firstCacheChunkIndex = firstCacheChunkIndex;
    this.lastCacheChunkIndex = lastCacheChunkIndex;
    // Buffers start empty; callers fill them through getChannel.
    this.channels = new WaveSampleBuffer[nChannels];
    for (int i = 0; i < nChannels; i++) {
      channels[i] = new WaveSampleBuffer();
    }
  }

  public int getCacheChunkCount()
  {
    // Inclusive bounds: first 4 and last 6 give 3.
    return this.lastCacheChunkIndex - this.firstCacheChunkIndex + 1;
  }

  public int getCacheChunkIndex(int index)
  {
    // Maps a 0-based position within this chunk to its cache chunk index, e.g. position 2 of a
    // chunk starting at 4 gives 6; there is no range check.
    return firstCacheChunkIndex + index;
  }

  public int getFirstCacheChunkIndex()
  {
    return this.firstCacheChunkIndex;
  }

  public int getLastCacheChunkIndex()
  {
    return this.lastCacheChunkIndex;
  }

  public int getChannelCount()
  {
    return this.channels.length;
  }

  public WaveSampleBuffer getChannel(int index)
  {
    // Returns the stored buffer itself, so anything the caller writes into it lands in this chunk.
    return this.channels[index];
  }

  /**
   * Concatenates chunks to one buffer, channel by channel.
   * @param chunks List of chunks
   * @param out Target buffer, may be null
   * @return Target buffer
   * @throws RuntimeException On wrong count of channels
   */
  public static WaveSampleBuffer getSamples(EegChunk[] chunks,
      WaveSampleBuffer out)
  {
    // init out
    if (out == null) {
      out = new WaveSampleBuffer();
    }

    // # check and count
    int nSamplesTotal = 0;
    // Stays -1 for an empty array; the loops then do nothing and out is initialised with zero
    // samples.
    int nChannels = -1;
    for (int chunkIndex = 0; chunkIndex < chunks.length; chunkIndex++) {
      EegChunk chunk = chunks[chunkIndex];
      if (chunkIndex == 0) {
        nChannels = chunk.getChannelCount();
      } else {
        if (nChannels != chunk.getChannelCount()) {
          // Every chunk must have the first chunk's channel count, since output is laid out
          // channel by channel.
          throw new RuntimeException("invalid channel count");
        }
      }
      for (int channelIndex = 0; channelIndex < nChannels; channelIndex++) {
        // Sums over every channel of every chunk, e.g. 2 chunks of 3 channels with 100 samples
        // each give 600.
        int nn = chunk.getChannel(channelIndex).getSampleCount();
        nSamplesTotal += nn;
      }
    }

    // # concatenate
    out.init("", -1.0, -1.0, -1.0, nSamplesTotal);

    // append per channel
    for (int channelIndex = 0; channelIndex < nChannels; channelIndex++) {
      // append per chunk
      for (int chunkIndex = 0; chunkIndex < chunks.length; chunkIndex++) {
        // Channel-major order: all chunks of channel 0, then all of channel 1, so each channel's
        // samples are contiguous and in chunk order.
        EegChunk chunk = chunks[chunkIndex];
        out.append(chunk.getChannel(channelIndex));
      }
    }
    return out;
  }
}
