package com.dalvelia.shared.math;

/**
 * Running mean of all values added.
 */
public class MeanVarianceSampler {

	protected int count;
	protected double mean;

	public void add(double value) {
		count++;
		mean += (value - mean) / count;
	}

	/**
	 * 0 before the first value.
	 */
	public double getMean() {
		return mean;
	}
}
