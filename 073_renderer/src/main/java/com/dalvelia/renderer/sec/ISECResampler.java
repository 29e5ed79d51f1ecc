package com.dalvelia.renderer.sec;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Samples a section (a plane or a slab) of a volume into a display raster.
 */
public interface ISECResampler {

	/**
	 * Parameters as {@link com.dalvelia.renderer.IResampler#resample}, without the data.
	 *
	 * @param thickness the slab across the plane (data coordinates), null length for a plane
	 * @param mode how the slab is combined (e.g. "MIP", "MinIP", "AVERAGE"), may be null
	 * @return false when the data holds invalid values
	 */
	public boolean resample(int[] dst, int dOff, int dWidth, int dHeight, int sWidth, int sHeight, Point3d ori,
			Vector3d col, Vector3d row, int[] l, int l_bgnd, Vector3d thickness, String mode);
}
