package com.dalvelia.renderer.lut;

/**
 * A gray ramp from a lowest to a highest value (rescaled values) over a value range.
 */
public class Preset {

	protected double min;
	protected double max;
	protected int range;

	public static Preset create(double min, double max, int range) {
		Preset ps = new Preset();
		ps.min = min;
		ps.max = max;
		ps.range = range;
		return ps;
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	public int getRange() {
		return range;
	}
}
