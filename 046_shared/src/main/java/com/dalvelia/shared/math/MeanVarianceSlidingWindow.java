package com.dalvelia.shared.math;

/**
 * Mean and standard deviation of the last windowSize values.
 */
public class MeanVarianceSlidingWindow {

	protected double[] values;
	protected int next;
	protected int count;
	protected double sum;
	protected double sumSq;

	public MeanVarianceSlidingWindow(int windowSize) {
		values = new double[windowSize];
	}

	/**
	 * Adds value; once the window is full the oldest value drops out.
	 */
	public void update(double value) {
		if (count == values.length) {
			sum -= values[next];
			sumSq -= values[next] * values[next];
		} else {
			count++;
		}
		values[next] = value;
		next = (next + 1) % values.length;
		sum += value;
		sumSq += value * value;
	}

	public void reset() {
		next = 0;
		count = 0;
		sum = 0;
		sumSq = 0;
	}

	public int getCount() {
		return count;
	}

	/**
	 * 0 while the window is empty.
	 */
	public double getMean() {
		return count == 0 ? 0 : sum / count;
	}

	/**
	 * Sample standard deviation (divisor count-1); needs at least two values.
	 */
	public double getStdDevUnbiased() {
		double var = (sumSq - sum * sum / count) / (count - 1);
		return Math.sqrt(Math.max(0, var));
	}
}
