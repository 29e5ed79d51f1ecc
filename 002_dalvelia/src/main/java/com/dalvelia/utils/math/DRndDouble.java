package com.dalvelia.utils.math;

/**
 * Rounding that keeps the value a double.
 */
public class DRndDouble {

	/**
	 * Rounds to one decimal, e.g. 2.35 gives 2.4.
	 */
	public static double rnd1(double v) {
		return Math.round(v * 10.0d) / 10.0d;
	}
}
