package com.dalvelia.renderer.tail.neuro.internal.therapy;

import com.dalvelia.shared.math.MathUtils;

/**
 * Stores values resampled to fixed degree bins of the gait cycle.
 */
public abstract class GaitCycleCache {
	/** The channel id is used as an id */
	private String id;
	private int binsPerCycle;
	private double data[];
	private MathUtils.Interpolation interpolation;
	private GaitCycleCacheManager gcc;

	/**
	 * Create a gait cycle cache
	 * 
	 * @param id non-null id for this cache, must not be used by any other cache
	 */
	protected GaitCycleCache(String id) {
		// Without an explicit interpolation, values between two samples are interpolated linearly.
		this(id, MathUtils.LinearInterpolation.INSTANCE);
	}

	/**
	 * 
	 * @param id non-null id for this cache, must not be used by any other cache
	 */
	protected GaitCycleCache(String id, MathUtils.Interpolation interpolation) {
		// The id keys the manager's cache map, so null is rejected here rather than at
		// registration.
		if (id == null) {
			throw new NullPointerException();
		}
		this.id = id;
		this.interpolation = interpolation;
	}

	/**
	 * Set up the bin storage; called by the manager when the cache is added.
	 * 
	 * @param binsPerCycle
	 * @param gcc the manager
	 */
	public void initialize(int binsPerCycle, GaitCycleCacheManager gcc) {
		// The storage starts at one cycle of bins and grows in setValue as later cycles arrive.
		this.binsPerCycle = binsPerCycle;
		this.gcc = gcc;
		data = new double[binsPerCycle];
	}
	
	/**
	 * 
	 * @return the manager this cache is registered with
	 */
	public GaitCycleCacheManager getCacheManager() {
		return gcc;
	}

	/**
	 * Write the data bin at position index into this cache. I.e. the value 
	 * will be interpolated from data with degrees matching the given indeces
	 * at the given interpolation ratio.
	 */
	public void update(int index, int dataIdx1, int dataIdx2, double r,
			PressurePlateDataServer pp) {
		double value = getDataInterpolated(dataIdx1, dataIdx2, r, pp);
		setValue(index, value);
	}

	final protected double getDataInterpolated(int dataIdx1, int dataIdx2,
			double r, PressurePlateDataServer pp) {
		double v1 = getData(dataIdx1, pp);
		double v2 = getData(dataIdx2, pp);
		return interpolate(v1, v2, r);
	}

	protected void setValue(int index, double value) {
		// The array grows by 100 cycles at a time, e.g. 72 bins per cycle adds 7200 slots. New
		// slots stay NaN until written, so bins not yet filled can be told apart from real zeros.
		if (index >= data.length) {
			data = expandArray(data, binsPerCycle * 100);
		}
		data[index] = value;
	}

	private double[] expandArray(double[] array, int extraLength) {
		double[] expanded = new double[array.length + extraLength];
		System.arraycopy(array, 0, expanded, 0, array.length);
		for (int i = array.length; i < expanded.length; i++) {
			expanded[i] = Double.NaN;
		}
		return expanded;
	}

	protected double interpolate(double v1, double v2, double r) {		
		return interpolation.interpol(v1, v2, r);
	}

	/**
	 * Return source data
	 * 
	 * @return the source data at the given data index
	 */
	protected abstract double getData(int dataIdx, PressurePlateDataServer pp);

	public int getDataCount(DataRange range) {
		// Range bounds are inclusive, e.g. from 10 to 14 gives 5 bins; the empty DataRange gives
		// 0.
		return range.to - range.from + 1;
	}

	/**
	 * Return data according to the given range in the same order as the original data.
	 */
	final public double[] getData(DataRange range) {
		return extractFromArray(data, range);
	}
	
	/**
	 * This returns the live backing array, which can be longer than the bins written so far.
	 */
	final public double[] getData() {
		return data;
	}

	/**
	 * Return the value range in the given source array to which the range
	 * refers
	 */
	protected double[] extractFromArray(double a[], DataRange range) {
		// A negative or zero count yields an empty array without calling arraycopy.
		int count = range.to - range.from + 1;
		double res[] = new double[count];
		if (count > 0) {
			System.arraycopy(a, range.from, res, 0, count);
		}
		return res;
	}

	public String getId() {
		return id;
	}

}
