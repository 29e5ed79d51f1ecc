/*
 * Accumulates the NAL units of one H.264 stream, fed one at a time through put in stream order,
 * and groups them for a container layout. Each unit is parsed, kept in nalus, added to
 * totalSizeBytes with its four extra bytes, and assigned to the current sample. A sample closes
 * when a non-slice unit follows a slice, and closed samples are packed into chunks below
 * MaxChunkSize. The first SPS and PPS are kept for isComplete and getSps, and complete must be
 * called after the last put to pack the final sample.
 */
package com.dalvelia.dicom.video.transcoder;

import com.dalvelia.utils.IntHashtable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AVCMetadata {
	
	private static final Logger Log = LoggerFactory.getLogger(AVCMetadata.class);
	
	/**
	 * 1_048_576 is 1024 * 1024 bytes. A chunk stays strictly below this size unless a single
	 * sample alone reaches it.
	 */
	public static final int MaxChunkSize = 1048_576;
	
	public int totalSizeBytes;
	
	public List<AVC.NALU<?>> nalus;
	
	public List<AVC.SPS> sps;
	
	public List<AVC.PPS> pps;
	
	public List<Sample> samples;
	
	public List<Chunk> chunks;
	
	/**
	 * The lists start with one empty sample and one empty chunk, so collectSamples and complete
	 * can always take the last element.
	 */
	public AVCMetadata() {
		this.totalSizeBytes = 0;
		this.nalus = new LinkedList<>();
		this.sps = new ArrayList<>();
		this.pps = new ArrayList<>();
		this.samples = new LinkedList<>();
		this.chunks = new LinkedList<>();
		
		samples.add(new Sample());
		chunks.add(new Chunk());
	}
	
	public void put(int naluRefIdc, int naluType, int naluSize, byte[] naluBytes, long pts) {
		
		try {
			
			AVC.NALU<?> nalu = AVC.create(naluType, naluSize, naluRefIdc, pts);
			
			if (naluBytes != null)
				nalu.initialize(naluBytes);
			
			// Only the first SPS and the first PPS are kept; later ones are still added to nalus
			// and counted.
			if (nalu.getType() == AVC.NALUType.SequenceParameterSet) {
				if (sps.isEmpty())
					sps.add(((AVC.SequenceParameterSet)nalu).d);
			} else if (nalu.getType() == AVC.NALUType.PictureParameterSet) {
				if (pps.isEmpty())
					pps.add(((AVC.PictureParameterSet)nalu).d);
			}
			
			nalus.add(nalu);
			
			if (Log.isDebugEnabled())
				Log.debug(String.format("%3s", nalus.size()) + " "
						+ String.format("%7s", totalSizeBytes) + " "
						+ String.format("%7s", totalSizeBytes + nalu.getTotalSize()) + " "
						+ nalu);
			
			this.totalSizeBytes += nalu.getTotalSize();
			
			collectSamples(nalu);
			
		} catch (IOException io) {
			// On a parse error the unit is not added to nalus, the size total or any sample; the
			// trace is printed and put returns normally.
			io.printStackTrace();
		}
		
	}
	
	/**
	 * Packs the still-open last sample into a chunk, starting a new chunk if it does not fit; call
	 * it once after the last put.
	 */
	public void complete() {
		Sample currSample = samples.get(samples.size() - 1);
		Chunk currChunk = chunks.get(chunks.size() - 1);
		if (!currChunk.fits(currSample))
			chunks.add(currChunk = new Chunk());
		currChunk.append(currSample);
	}
	
	/**
	 * True once the current sample holds a slice; the next non-slice unit then closes that sample.
	 */
	protected boolean hasPrimaryCodedPicture = false;
	
	/**
	 * Example: AUD, SPS, PPS, IDR, AUD, NDR gives sample 1 = AUD SPS PPS IDR (4 units) and sample
	 * 2 = AUD NDR. Sample 2 stays open until the next non-slice unit or complete.
	 */
	protected void collectSamples(AVC.NALU<?> nalu) {
		
		Sample currSample = samples.get(samples.size() - 1);
		
		if (nalu.getType().isSample()) {
			
			hasPrimaryCodedPicture = true;
			
			currSample.append(nalu);
			
		} else {
			
			if (hasPrimaryCodedPicture) {
				hasPrimaryCodedPicture = false;
				
				Chunk currChunk = chunks.get(chunks.size() - 1);
				if (!currChunk.fits(currSample))
					chunks.add(currChunk = new Chunk());
				currChunk.append(currSample);
				
				samples.add(currSample = new Sample());
			}
			
			currSample.append(nalu);
			
		}
		
	}
	
	public boolean isComplete() {
		if (sps.isEmpty() || pps.isEmpty())
			return false;
		return true;
	}
	
	public AVC.SPS getSps() {
		return sps.get(0);
	}
	
	/**
	 * Takes the span from the first to the last pts plus half the last pts step, divides it by
	 * 90000 and multiplies by scale; it needs at least two units. With first 0, second-to-last
	 * 87000, last 90000 and scale 1000, the result is (90000 + 1500) * 1000 / 90000 = 1016.
	 */
	public int computeTotalDuration(long scale) {
		long lastPts = nalus.get(nalus.size() - 1).pts;
		long scndPts = nalus.get(nalus.size() - 2).pts;
		long firstPts = nalus.get(0).pts;
		
		return (int)(((lastPts - firstPts + (lastPts - scndPts) / 2)) * scale / 90_000);
	}
	
	@Override
	public String toString() {
		
		// Counts units per raw type number; Unknown units are counted under their own type because
		// getTypeNr returns it.
		IntHashtable<Statistics> stats = new IntHashtable<Statistics>();
		
		Iterator<AVC.NALU<?>> itrNalus = nalus.iterator();
		while (itrNalus.hasNext()) {
			AVC.NALU<?> nalu = itrNalus.next();
			Statistics stat = stats.get(nalu.getTypeNr());
			if (stat == null)
				stats.put(nalu.getTypeNr(), stat = new Statistics(nalu.getTypeNr()));
			stat.count++;
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("\nNALUs parsed:\n");
		
		Iterator<Statistics> itrStats = stats.iterator();
		while (itrStats.hasNext())
			sb.append("  " + itrStats.next().toString() + "\n");
		
		sb.append("\nSamples:\n");
		int samIdx = 1;
		int accuSize = 0;
		Iterator<Sample> itrSamples = samples.iterator();
		while (itrSamples.hasNext()) {
			Sample sample = itrSamples.next();
			// accuSize is the running byte total up to and including this sample.
			accuSize += sample.sampleSize;
			sb.append("  " + String.format("%4s", samIdx++) + " "
					+ String.format("%6s", sample.sampleSize) + " "
					+ String.format("%9s", accuSize) + " (" + sample.naluCount + ") " + "\n");
		}
		
		sb.append("\nChunks:\n");
		int chuIdx = 1;
		Iterator<Chunk> itrChunks = chunks.iterator();
		while (itrChunks.hasNext()) {
			Chunk chunk = itrChunks.next();
			sb.append("  " + String.format("%3s", chuIdx++) + " "
					+ String.format("%7s", chunk.chunkSize) + " "
					+ String.format("%3s", chunk.sampleCount) + "\n");
		}
		
		return sb.toString();
	}
	
	public static class Sample {
		
		public int naluCount = 0;
		
		public int sampleSize = 0;
		
		public void append(AVC.NALU<?> nalu) {
			naluCount++;
			sampleSize += nalu.getTotalSize();
		}
		
	}
	
	public static class Chunk {
		
		public int sampleCount = 0;
		
		public int chunkSize = 0;
		
		/**
		 * The comparison is strict: a chunkSize of 1_000_000 plus a 48_576-byte sample equals
		 * MaxChunkSize, so that sample does not fit.
		 */
		public boolean fits(Sample sample) {
			if (chunkSize + sample.sampleSize < MaxChunkSize)
				return true;
			return false;
		}
		
		public void append(Sample sample) {
			sampleCount++;
			chunkSize += sample.sampleSize;
		}
		
	}
	
	protected class Statistics  {
		
		public int naluType;
		
		public int count = 0;
		
		public Statistics(int naluType) {
			this.naluType = naluType;
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("%02d", naluType)).append(" ");
			sb.append(AVC.NALUType.fromValue(naluType)).append(" ");
			sb.append("(").append(count).append(")");
			return sb.toString();
		}
		
	}
	
}
