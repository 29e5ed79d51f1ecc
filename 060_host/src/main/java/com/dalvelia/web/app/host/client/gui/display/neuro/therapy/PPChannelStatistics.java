/*
 * Keeps per-channel, bin-by-bin mean and standard deviation over the current gait cycle and up to
 * cycleCount earlier ones, read from pressure-plate cycle data. update(ppData) must run before
 * getMean or getStd, because statistics are built from the stored data source. A channel's arrays
 * are computed in full on first request, then recomputed only from the bin after the last seen
 * sample.
 */
package com.dalvelia.web.app.host.client.gui.display.neuro.therapy;

import com.dalvelia.shared.neuro.therapy.IChannelId;
import com.dalvelia.shared.neuro.therapy.PPGaitCycleData;

import java.util.HashMap;
import java.util.Map;

public class PPChannelStatistics {
	
	private int cycleCount;
	
	private double lastSampleMillis = 0.0;
	
	private PressurePlateDataClient ppData;
	
	private Map<IChannelId, Stats> statsMap = new HashMap<IChannelId, Stats>();
	
	public PPChannelStatistics(int cycleCount) {
		this.cycleCount = cycleCount;
	}
	
	/**
	 * Copies into a longer array; new slots stay NaN until computed.
	 */
	private double[] expandArray(double[] a, int by) {
		double[] b = new double[a.length + by];
		System.arraycopy(a, 0, b, 0, a.length);
		for (int i = a.length; i < b.length; i++)
			b[i] = Double.NaN;
		return b;
	}
	
	/**
	 * Averages data at index, index-binsPerCycle, and so on, up to cycleCount+1 values and
	 * stopping before a negative index: binsPerCycle 100, cycleCount 2 and index 250 average bins
	 * 250, 150 and 50.
	 */
	private final double calculateMean(double[] data, int index) {
		int binsPerCycle = ppData.getBinsPerCycle();
		
		double meanValue = 0.0;
		int count = 0;
		for (; count <= cycleCount; count++) {
			int j = index - count * binsPerCycle;
			if (j < 0)
				break;
			meanValue += data[j];
		}
		
		if (count > 1)
			meanValue /= count;
		
		return meanValue;
	}
	
	/**
	 * Divides by count-1 only with more than two values; a single value yields 0.
	 */
	private final double calculateStd(double[] data, int index, double mean) {
		int binsPerCycle = ppData.getBinsPerCycle();
		
		double stdValue = 0.0;
		
		int count = 0;
		for (; count <= cycleCount; count++) {
			int j = index - count * binsPerCycle;
			if (j < 0)
				break;
			stdValue += (data[j] - mean) * (data[j] - mean);
		}
		
		if (count > 2)
			stdValue /= (count - 1);
		
		return Math.sqrt(stdValue);
	}
	
	private void update(Stats s, int idxFrom) {
		PPGaitCycleData cd = ppData.getCycleData(s.id);
		double[] data = cd.getData();
		int count = cd.getLength();
		
		if (s.mean == null) {
			s.mean = new double[count];
			s.std = new double[count];
		}
		
		// Grows by the shortfall plus the data source's extra merging space.
		if (count > s.mean.length) {
			int by = ppData.getExtraSpaceForMerging() + count - s.mean.length;
			s.mean = expandArray(s.mean, by);
			s.std = expandArray(s.std, by);
		}
		
		for (int i = idxFrom; i < count; i++) {
			s.mean[i] = calculateMean(data, i);
			s.std[i] = calculateStd(data, i, s.mean[i]);
		}
	}
	
	private Stats createStats(IChannelId cId) {
		Stats s = new Stats(cId);
		update(s, 0);
		return s;
	}
	
	private Stats getStats(IChannelId cId) {
		Stats s = statsMap.get(cId);
		if (s == null) {
			s = createStats(cId);
			statsMap.put(cId, s);
		}
		return s;
	}
	
	public void update(PressurePlateDataClient ppData) {
		this.ppData = ppData;
		
		// Recomputation starts after the bin holding the previous last sample; channels requested
		// later are computed from bin 0.
		int idxFrom = ppData.getCycleDataIndex(lastSampleMillis).indexInData + 1;
		
		for (Stats s : statsMap.values())
			update(s, idxFrom);
		
		lastSampleMillis = ppData.getLastSampleMillis();
	}
	
	public double[] getMean(IChannelId cId) {
		return getStats(cId).mean;
	}
	
	public double[] getStd(IChannelId cId) {
		return getStats(cId).std;
	}
	
	private static class Stats {
		public final IChannelId id;
		public double[] mean;
		public double[] std;
		
		public Stats(IChannelId id) {
			this.id = id;
		}
	}
	
}
