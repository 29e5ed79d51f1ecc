package com.dalvelia.utils.math;

/**
 * The array math of com.dalvelia.shared.math.MathUtils plus fixed decimal rounding.
 */
public class MathUtils extends com.dalvelia.shared.math.MathUtils {

	public static double round1(double val) {
		return round(val, 1);
	}

	public static double round2(double val) {
		return round(val, 2);
	}
}
