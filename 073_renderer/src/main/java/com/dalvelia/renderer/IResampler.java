package com.dalvelia.renderer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Samples the pixels of an image into a display raster.
 */
public interface IResampler {

	/**
	 * @param dst display raster, dWidth x dHeight from dOff
	 * @param data pixels of the image, sWidth x sHeight
	 * @param ori data position of the first display pixel
	 * @param col data step of one display column
	 * @param row data step of one display row
	 * @param l lookup table from data value to ARGB
	 * @param l_bgnd color outside the data
	 * @return false when the data holds invalid values
	 */
	public boolean resample(int[] dst, int dOff, int dWidth, int dHeight, Object data, int sWidth, int sHeight,
			Point3d ori, Vector3d col, Vector3d row, int[] l, int l_bgnd);
}
