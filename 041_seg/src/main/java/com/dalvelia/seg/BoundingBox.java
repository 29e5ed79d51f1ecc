package com.dalvelia.seg;

import javax.vecmath.Point3i;

/**
 * This is a data container class, holding the min. and max. point of a mask.
 */
public class BoundingBox {
	/**
	 * Both corners are inclusive voxel indices.
	 */
	protected Point3i minInData;
	protected Point3i maxInData;

	/**
	 * Constructor to create a new <code>BoundingBox</code> with following properties.
	 * @param minX Least index of the mask in the x-direction
	 * @param minY Least index of the mask in the y-direction
	 * @param minZ Least index of the mask in the z-direction
	 * @param maxX Biggest index of the mask in the x-direction
	 * @param maxY Biggest index of the mask in the y-direction
	 * @param maxZ Biggest index of the mask in the z-direction
	 * */
	public BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
		minInData = new Point3i(minX,minY,minZ);
		maxInData = new Point3i(maxX,maxY,maxZ);
	}

	/**
	 * This method returns the min. point of the mask.
	 * @return The min. point of the mask.
	 * */
	public Point3i getMinInData() {
		// The stored point itself is returned, so changes made by the caller alter this box.
		return minInData;
	}

	/**
	 * This method returns the max. point of the mask.
	 * @return The max. point of the mask.
	 * */
	public Point3i getMaxInData() {
		return maxInData;
	}
}
