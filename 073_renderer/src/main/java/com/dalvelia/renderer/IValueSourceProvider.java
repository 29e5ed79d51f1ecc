package com.dalvelia.renderer;

import com.dalvelia.renderer.lut.LazyLut;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A renderer whose data values can be sampled along a grid.
 */
public interface IValueSourceProvider {

	public LazyLut getLUT();

	/**
	 * Samples dWidth x dHeight values from ori in steps of col and row (data coordinates) through the
	 * lookup table l, l_bgnd outside the data.
	 */
	public boolean resample(int[] dst, int dOff, int dWidth, int dHeight, Point3d ori, Vector3d col, Vector3d row,
			int[] l, int l_bgnd);
}
