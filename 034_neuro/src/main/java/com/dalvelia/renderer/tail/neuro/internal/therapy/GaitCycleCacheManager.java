package com.dalvelia.renderer.tail.neuro.internal.therapy;

import com.dalvelia.shared.math.MeanVarianceSampler;
import com.dalvelia.shared.neuro.therapy.PPChannel;
import com.dalvelia.shared.neuro.therapy.PPChannelId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Resamples pressure plate data into gait cycle bins and keeps the registered caches.
 */
public class GaitCycleCacheManager {
	/** Size of one turn revolution in degrees. */
	private static final double gaitCircleInDegrees = 360;

	private int binsPerCycle;
	private int binResolution;

	private int currentIndex = 0;
	private double currentDegree = Double.NaN;
	private long latestSampleMillis = -1;
	private double lastSync = Double.NaN;
	private double firstSync = Double.NaN;
	private double estBodyWeight = 0;
	private MeanVarianceSampler avgBodyWeight = new MeanVarianceSampler();

	/**
	 * The interpolated time each cycle starts, i.e. when the sync degree
	 * wraps around.
	 */
	private ArrayList<Double> cycleTimes = new ArrayList<Double>();
	private Map<String, GaitCycleCache> cacheMap = new HashMap<String, GaitCycleCache>();

	public GaitCycleCacheManager(int binResolution) {
		this.binResolution = binResolution;
		this.binsPerCycle = (int) Math.floor(gaitCircleInDegrees
				/ binResolution);
	}
	
	/**
	 * Return the index of the element in {@link #cycleTimes} whose time stamp 
	 * is equal or before the given <code>dataTime</code>.
	 *
	 * @return the index or <code>-1</code> if there is no such element
	 */
	private int getCycleIndex(long dataTimeMillis) {
		// A scan from the end finds the latest cycle start at or before the time; it stays -1 if
		// the time is before the first cycle switch.
		int cycleIdx = -1;
		for (int i = cycleTimes.size() - 1; i >= 0; i--) {
			if (dataTimeMillis >= cycleTimes.get(i).doubleValue()) {
				cycleIdx = i;
				break;
			}
		}
		return cycleIdx;
	}

	/**
	 * Query the data range covering the cycles between the given left and
	 * right cut-off time, ending at the right cut-off time.
	 * 
	 * @param data the source for interpolated data
	 * @see #getDataRange(long, PressurePlateDataServer, int) 
	 */
	public DataRange getDataRange(long firstSampleMillis, long lastSampleMillis,
			PressurePlateDataServer data) {
		// Times before the first cycle switch are clamped to cycle 0.
		int fromCycleIdx = Math.max(0, getCycleIndex(firstSampleMillis));
		int toCycleIdx = Math.max(0, getCycleIndex(lastSampleMillis));
		if (fromCycleIdx > toCycleIdx) {
			throw new IllegalArgumentException(
					"Invalid time range [" +firstSampleMillis + "," + lastSampleMillis +"]");
		}
		
		int cycles = toCycleIdx - fromCycleIdx + 1;
		return getDataRange(lastSampleMillis, data, cycles);
	}

	/**
	 * Create a range with the last cycle times
	 * 
	 * @param dataTimeMillis the time of the last bin of the range
	 * @param data the source for interpolated data
	 * @param lastCycles how many cycles from the end to get
	 */
	public DataRange getDataRange(long dataTimeMillis, PressurePlateDataServer data, int lastCycles) {
		int cycleIdx = getCycleIndex(dataTimeMillis);
		if (cycleIdx < 0) {
			return new DataRange();
		}

		double sync = data.getDataInterpolated(PPChannelId.SYNC_DEG, dataTimeMillis);
		
		// For example, sync 90 degrees with 72 bins gives bin 18; the modulo maps 360 degrees back
		// to bin 0.
		int indexInCycle = (int)((sync / gaitCircleInDegrees) * binsPerCycle);
		indexInCycle %= binsPerCycle;
		int startCycleDataIdx = cycleIdx * binsPerCycle;
		int toDataIdx = startCycleDataIdx + indexInCycle;
		// The range spans at most the bins processed so far, so early in a session it is shorter
		// than lastCycles cycles.
		int fromDataIdx = toDataIdx + 1 - cycleToDataCount(lastCycles);

		fromDataIdx = Math.max(0, fromDataIdx);
		
		indexInCycle = fromDataIdx % binsPerCycle;
		
		// This counts cycles from the clamped bin count, rounded up, so a partial cycle counts as
		// one.
		int cyclesAvailable = (int) Math.ceil(cycleToDataCount(lastCycles) / (double) binsPerCycle);
		
		return new DataRange(cycleIdx, fromDataIdx, toDataIdx, indexInCycle, cyclesAvailable);
	}

	/**
	 * The result is capped by currentIndex, the number of bins written so far.
	 */
	protected int cycleToDataCount(int cycleCount) {
		int dataCountNeeded = cycleCount * binsPerCycle;
		int dataCountAvailable = currentIndex;
		return Math.min(dataCountNeeded, dataCountAvailable);
	}

	
	/**
	 * Return the timestamp of the latest processed sample.
	 * 
	 * @return the timestamp of the latest processed sample or 0 if no sample
	 *         has been processed.
	 */
	public long getLatestSampleMillis() {
		return Math.max(0, latestSampleMillis);
	}

	public int getBinsPerCycle() {
		// This recomputes the same value as the binsPerCycle field.
		return (int) Math.floor(gaitCircleInDegrees / binResolution);
	}

	public void addGaitCycleCache(GaitCycleCache cache) {
		String id = cache.getId();
		if (cacheMap.containsKey(id)) {
			throw new IllegalStateException("programming error");
		}
		// The cache is initialized before it is stored, so update never reaches a cache without
		// storage.
		cache.initialize(binsPerCycle, this);
		cacheMap.put(id, cache);
	}

	public Collection<GaitCycleCache> getCaches() {
		return cacheMap.values();
	}

	public GaitCycleCache getCache(String id) {
		return cacheMap.get(id);
	}

	/**
	 * Return a sublist of {@link #cycleTimes} for the cycles covered by the
	 * given range. The last element is the start of the cycle containing the
	 * end of the range.
	 * 
	 * @see #getCycleTimes()
	 */
	public Collection<Double> getCycleTimes(DataRange range) {
		int cycleCount = range.cycleCount;
		// A range that starts partway through a cycle touches one more cycle start.
		if (range.indexInCycle > 0) {
			cycleCount++;
		}
		int fromIdx = range.cycleIndex - (cycleCount - 1);
		int toIdx = range.cycleIndex + 1;
		
		int available = cycleTimes.size();
		toIdx = Math.min(toIdx, available);
		// Both indices are clamped so subList cannot go out of bounds; it returns a view of the
		// live list.
		fromIdx = Math.min(toIdx, Math.max(fromIdx, 0));
		return cycleTimes.subList(fromIdx, toIdx);
	}
	/**
	 * Return the complete list of cycle times 
	 */
	public List<Double> getCycleTimes() {
		return cycleTimes;
	}

	/**
	 * Process the samples added since the last call.
	 */
	public void update(PressurePlateDataServer data) {
		double sampleRate = data.getSampleRate();		
		double sampleMs = 1000 / sampleRate;
		long startMillis = (long) data.getFirstSampleMillis();
		long endMillis = (long) data.getLastSampleMillis();
		// Data that has already been processed up to endMillis is skipped.
		if (latestSampleMillis >= endMillis) {
			return;
		}
		
		// we always update everything continuously
		long diff = latestSampleMillis - startMillis;

		// This resumes at the first sample after the last one processed; e.g. diff 1000 ms at 100
		// Hz gives index 101.
		int startIdx = (int) Math.ceil((1 + (diff * sampleRate / 1000)));
		
		// first load
		if (latestSampleMillis == -1) {
			startIdx = 0;
		}
		
		// gap between processed and available data
		if (diff < -sampleMs) {
			String msg = "Missing data overlap of "
					+ Math.abs(diff) + " ms";

			log(msg);
			startIdx = 0;
		}
		PPChannel sync = data.getChannel(PPChannelId.SYNC_DEG);
		if (startIdx >= sync.getLength()) {
			return;
		}
		
		// Only the first sample seeds lastSync; later calls continue from where the previous call
		// stopped.
		if (Double.isNaN(firstSync)) {
			firstSync = sync.get(startIdx);
			lastSync = firstSync;
			updateCurrentDegree();
		}
		
		for (int i = startIdx; i < sync.getLength(); i++) {
			double fromSync = lastSync;
			double toSync = sync.get(i);
			lastSync = toSync;
			
			updateBodyWeightEstimate(data, i);
			
			int idxFrom = Math.max(0, i - 1);
			
			//cycle switch?
			if (toSync < fromSync) {
				//interpolate time of cycle switch
				double cycleSwitchTime1 = startMillis + (idxFrom * 1000) / sampleRate;
				double cycleSwitchTime2 = startMillis + (i * 1000) / sampleRate;
				double s1 = fromSync;
				double s2 = toSync + gaitCircleInDegrees;
				// For example, a move from 350 to 10 degrees gives s2 370 and r 0.5, so the switch
				// falls halfway between the two samples.
				double r = (gaitCircleInDegrees- fromSync) / (s2 - s1);
				double cycleSwitchTime = cycleSwitchTime1 * (1-r) + cycleSwitchTime2 * r;
				
				cycleTimes.add(cycleSwitchTime);
				
				//update 2 subspans
				update(fromSync, toSync + gaitCircleInDegrees, idxFrom, i, data);
				update(fromSync - gaitCircleInDegrees, toSync, idxFrom, i, data);
			} else {				
				//do single update
				update(fromSync, toSync, idxFrom, i, data);
			}
		}
		// Processing is marked as done up to endMillis even when the loop ran no steps.
		latestSampleMillis = endMillis;
	}

	public double getBodyWeightEstimate() {
		return estBodyWeight;
	}

	private void updateBodyWeightEstimate(PressurePlateDataServer data, int idx) {
		// A positive reading on SENS_9 takes priority over the estimate from the foot weights.
		double pw = data.getChannel(PPChannelServerId.SENS_9).get(idx);
		if (pw > 0) {
			estBodyWeight = pw;
			return;
		}
		double d = data.getChannel(PPChannelId.DELOAD).get(idx);
		double l = data.getChannel(PPChannelId.FOOT_L_W).get(idx);
		double r = data.getChannel(PPChannelId.FOOT_R_W).get(idx);

		double weight = l + r + Math.max(0, d - 0);

		// Totals below 10 do not go into the running mean.
		if (weight < 10) {
			return;
		}

		avgBodyWeight.add(weight);
		estBodyWeight = avgBodyWeight.getMean();
	}

	private void updateCurrentDegree() {
		// a precondition that {@link #binsPerCycle} never changes
		// no guarantee that any cache returns the same index for the same
		// degree
		currentDegree = (currentIndex % binsPerCycle) * binResolution;
	}

	private void update(double degFrom, double degTo, int dataIdxFrom,
			int dataIdxTo, PressurePlateDataServer pp) {
		// Every bin whose degree lies within the step gets a value, so one sample step can write
		// several bins or none.
		while (currentDegree >= degFrom && currentDegree <= degTo) {
			double r = (currentDegree - degFrom) / (degTo - degFrom);

			// avoid an undefined ratio when both degrees (almost) coincide
			if (Math.abs(degTo - degFrom) < 0.01) {
				r = 1;
			}
			
			for (GaitCycleCache cache : cacheMap.values()) {
				cache.update(currentIndex, dataIdxFrom, dataIdxTo, r, pp);
			}

			// A cache registered under the SYNC_DEG name must exist, or this throws
			// NullPointerException. Its bin gets the exact bin degree, which replaces the
			// interpolated value.
			GaitCycleCache syncCache = cacheMap.get(PPChannelId.SYNC_DEG.getName());
			syncCache.setValue(currentIndex, currentDegree);

			currentIndex++;
			updateCurrentDegree();
		}
	}
	
	private void log(String message) {
		System.out.println(getClass().getSimpleName() + ": " + message);
	}
}
