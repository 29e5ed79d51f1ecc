package com.dalvelia.renderer.vol.internal.bricked;

import com.dalvelia.renderer.vol.ISectionIterator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Iterates over the points on a plane to sample the volume with trilinear
 * interpolation. This particular version uses direct slab access by the
 * SectionIterator.
 * 
 * @see com.dalvelia.renderer.vol.internal.bricked.BrickedSectionIteratorTriLinOp1
 * @see com.dalvelia.renderer.vol.internal.bricked.BrickedVolume
 */
public class BrickedSectionIteratorTriLinOp2 implements ISectionIterator {

	protected BrickedVolume vol;
	/**  The bricks for caching. */
	protected short[][] bricks;

	/**  Size of the volume. */
	private final int xSize, ySize, zSize;

	/**  Number of bricks in each dimension. */
	private final int xBricks, yBricks;

	/**  Helper variable: return values for intersect. */
	private int[] fromTo = new int[2];

	/**
	 * Creates a new section iterator.
	 */
	public BrickedSectionIteratorTriLinOp2(BrickedVolume vol) {
		this.vol = vol;
		bricks = vol.getBricks();
		xSize = vol.getXSize();
		ySize = vol.getYSize();
		zSize = vol.getZSize();
		xBricks = vol.getXBricks();
		yBricks = vol.getYBricks();
	}

	// Implement ISectionIterator

	/**
	 * Compute the requested section and store the
	 * pixels in the provided array.
	 * 
	 * @param dst the destination
	 * @param dOff dest offset
	 * @param dWidth dest width
	 * @param dHeight dest height
	 * @param ori the first position for tracing
	 * @param col direction inside one row for tracing
	 * @param row direction between two rows for tracing
	 * @param lut the color lookup table
	 * @param l_bgnd the background color of lut
	 */
	@Override
	public boolean section(int[] dst, int dOff, int dWidth, int dHeight, Point3d ori, Vector3d col, Vector3d row, int[] lut, int l_bgnd) {
		// Trace a straight line along the column direction.
		// Make sure that the start is always NEAR zero.
		// horizontal line on the section.
		double sRowX = ori.x;
		double sRowY = ori.y;
		double sRowZ = ori.z;
		// Paint the section line by line.
		boolean ret = true;
		for (int y = 0; y < dHeight; y++) {
			// Line along which to trace is sColumn.
			computeFromTo(dWidth, sRowX, sRowY, sRowZ, col, xSize, ySize, zSize, fromTo);
			// Paint the line.
			int f = fromTo[0];
			int t = fromTo[1];
			// Obtain coordinates of first sample.
			double sColX = sRowX + f * col.x;
			double sColY = sRowY + f * col.y;
			double sColZ = sRowZ + f * col.z;
			// The row's sample count comes from the clipped interval [f, t). Every pixel outside
			// it is filled with background below.
			for (int x = f; x < t; x++) {
				if (!sampleChecked(sColX, sColY, sColZ, dst, dOff + x, y, dWidth, lut)) {
					ret = false;
				}
				sColX += col.x;
				sColY += col.y;
				sColZ += col.z;
			}
			// Fill the rest of the line with background.
			if (f > t) {
				f = 0;
				t = 0;
			}
			int off = dOff + y * dWidth;
			for (int i = off; i < f + off; i++) {
				dst[i] = l_bgnd;
			}
			for (int i = t + off; i < dWidth + off; i++) {
				dst[i] = l_bgnd;
			}
			// Advance to next line.
			sRowX += row.x;
			sRowY += row.y;
			sRowZ += row.z;
		}
		return ret;
	} // method section

	/**
	 * Compute the itersection (actually the lambda values where the line hits
	 * the volume) of the viewray and the scan volume.
	 * 
	 * @param width the max width
	 * @param pX the starting position x 
	 * @param pY the starting position y 
	 * @param pZ the starting position z 
	 * @param dt direction
	 * @param xSize size along x
	 * @param ySize size along y
	 * @param zSize size along z
	 * @param fromTo the result is in this array
	 */
	private final void computeFromTo(int width, double pX, double pY, double pZ, Vector3d dt, int xSize, int ySize, int zSize,
			int[] fromTo) {
		double dX = dt.x;
		double dY = dt.y;
		double dZ = dt.z;
		
		// The ray starts outside the data cube and points away from it: no hit.
		if (((pX >= xSize) && (dX >= 0)) || ((pX < 0) && (dX <= 0)) || ((pY >= ySize) && (dY >= 0)) || ((pY < 0) && (dY <= 0)) || ((pZ >= zSize) && (dZ >= 0)) || ((pZ < 0) && (dZ <= 0))) {
			fromTo[0] = 0;
			fromTo[1] = 0;
			return;
		}
		double min, max;
		double l1, l2;
		min = 0;
		max = width;
		// Trace x and see where we hit.
		l1 = 0;
		l2 = width;
		if (dX != 0) {
			l1 = (-pX) / dX;
			l2 = (xSize - pX) / dX;
			if (l2 < l1) {
				double t = l1;
				l1 = l2;
				l2 = t;
			}
		}
		// Update bounds.
		if (l1 > min) {
			min = l1;
		}
		if (l2 < max) {
			max = l2;
		}
		// Trace y and see where we hit.
		l1 = 0;
		l2 = width;
		if (dY != 0) {
			l1 = (-pY) / dY;
			l2 = (ySize - pY) / dY;
			if (l2 < l1) {
				double t = l1;
				l1 = l2;
				l2 = t;
			}
		}
		// Update bounds.
		if (l1 > min) {
			min = l1;
		}
		if (l2 < max) {
			max = l2;
		}
		// Trace z and see where we hit.
		l1 = 0;
		l2 = width;
		if (dZ != 0) {
			l1 = (-pZ) / dZ;
			l2 = (zSize - pZ) / dZ;
			if (l2 < l1) {
				double t = l1;
				l1 = l2;
				l2 = t;
			}
		}
		// Update bounds: return min and max or signal no hit.
		if (l1 > min) {
			min = l1;
		}
		if (l2 < max) {
			max = l2;
		}
		// Round the start up so the first sample lies inside the volume.
		fromTo[0] = (int)(min + 0.99999999);
		fromTo[1] = (int)max;
	}

	/**
	 * Interpolate a value from the volume data.
	 * Samples outside the bricks are caught and painted red.
	 * 
	 * @param sColX x position to sample
	 * @param sColY y position to sample
	 * @param sColZ z position to sample
	 * @param dst main data
	 * @param x position x in main
	 * @param y position y in main
	 * @param dWidth main data size
	 * @param lut color lookup table
	 * 
	 * @return true if fine
	 */
	private final boolean sampleChecked(double sColX, double sColY, double sColZ, int[] dst, int x, int y, int dWidth, int[] lut) {
		boolean errorPrinted = false;
		int val = 0;
		// There is no range check here, unlike the Op1 variant. computeFromTo rounds the start up
		// so samples are expected inside the volume, and any index that still falls outside lands
		// in the catch.
		try {
			// Fractional parts used as interpolation weights.
			double aX = sColX - (int)sColX;
			double aY = sColY - (int)sColY;
			double aZ = sColZ - (int)sColZ;
			// Get the new brick.
			int bX = ((int)sColX) / (BrickedVolume.BrickSize);
			// Brick and offset strides are folded in up front (bY already times xBricks, dY
			// already times BrickSize, dZ times BrickSlab). The neighbours below then need only
			// additions. This relies on BrickSlab being the size of one z-layer of a brick.
			int bY = ((int)sColY) / (BrickedVolume.BrickSize) * xBricks;
			int bZ = ((int)sColZ) / (BrickedVolume.BrickSize) * xBricks * yBricks;
			short[] brick = bricks[bX + bY + bZ];
			// Get the new datum:
			// Direct access to slab.
			int dX = ((int)sColX) % (BrickedVolume.BrickSize);
			int dY = ((int)sColY) % (BrickedVolume.BrickSize) * BrickedVolume.BrickSize;
			int dZ = ((int)sColZ) % (BrickedVolume.BrickSize) * BrickedVolume.BrickSlab;
			// Sampling the first point...
			int val000 = brick[dX + dY + dZ];
			// Next in x: brick and datum index of the neighbour.
			int bX1 = (((int)sColX) + 1) / (BrickedVolume.BrickSize);
			int dX1 = (((int)sColX) + 1) % (BrickedVolume.BrickSize);
			int val100 = 0;
			// Outside the last voxel layer the neighbour is left at 0 but still weighted by aX, so
			// values near the far faces blend toward 0.
			if (sColX < (xSize - 1)) {
				brick = bricks[bX1 + bY + bZ];
				val100 = brick[dX1 + dY + dZ];
			}
			// Next in y: The dX and bX remain constant, not dY and bY...
			int bY1 = (((int)sColY) + 1) / (BrickedVolume.BrickSize) * xBricks;
			int dY1 = (((int)sColY) + 1) % (BrickedVolume.BrickSize) * BrickedVolume.BrickSize;
			int val010 = 0;
			if (sColY < (ySize - 1)) {
				brick = bricks[bX + bY1 + bZ];
				val010 = brick[dX + dY1 + dZ];
			}
			// Diagonal in xy:
			int val110 = 0;
			if ((sColX < (xSize - 1)) && (sColY < (ySize - 1))) {
				brick = bricks[bX1 + bY1 + bZ];
				val110 = brick[dX1 + dY1 + dZ];
			}
			// Next in z: Only bZ and dZ change
			int bZ1 = (((int)sColZ) + 1) / (BrickedVolume.BrickSize) * xBricks * yBricks;
			int dZ1 = (((int)sColZ) + 1) % (BrickedVolume.BrickSize) * BrickedVolume.BrickSlab;
			int val001 = 0;
			if (sColZ < (zSize - 1)) {
				brick = bricks[bX + bY + bZ1];
				val001 = brick[dX + dY + dZ1];
			}
			// Diagonal in xz:
			int val101 = 0;
			if ((sColX < (xSize - 1)) && (sColZ < (zSize - 1))) {
				brick = bricks[bX1 + bY + bZ1];
				val101 = brick[dX1 + dY + dZ1];
			}
			// Diagonal in yz:
			int val011 = 0;
			if ((sColY < (ySize - 1)) && (sColZ < (zSize - 1))) {
				brick = bricks[bX + bY1 + bZ1];
				val011 = brick[dX + dY1 + dZ1];
			}
			// Diagonal in xyz:
			int val111 = 0;
			if ((sColX < (xSize - 1)) && (sColY < (ySize - 1)) && (sColZ < (zSize - 1))) {
				brick = bricks[bX1 + bY1 + bZ1];
				val111 = brick[dX1 + dY1 + dZ1];
			}

			// The mask reads the sign-extended shorts as unsigned 0..65535 before weighting.
			double val00 = (val000 & 0xffff) * (1.0 - aX) + (val100 & 0xffff) * (aX);
			double val10 = (val010 & 0xffff) * (1.0 - aX) + (val110 & 0xffff) * (aX);
			double val01 = (val001 & 0xffff) * (1.0 - aX) + (val101 & 0xffff) * (aX);
			double val11 = (val011 & 0xffff) * (1.0 - aX) + (val111 & 0xffff) * (aX);
			double val0 = val00 * (1.0 - aY) + val10 * (aY);
			double val1 = val01 * (1.0 - aY) + val11 * (aY);
			// Final linear interpolation.
			val = (int)(val0 * (1.0 - aZ) + val1 * (aZ));
			// Apply the lut...
			val &= 0xffff;

			// Color the pixel: dst[x][y]
			dst[x + y * dWidth] = lut[val];
		} catch (java.lang.IndexOutOfBoundsException iob) {
			// errorPrinted is local and starts false, so every failing sample prints its
			// coordinates.
			if (!errorPrinted) {
				System.out.println("x: " + sColX + " y: " + sColY + " z: " + sColZ + " v: " + val);
			}
			errorPrinted = true;
			// Paint opaque red whenever hit.
			dst[x + y * dWidth] = 0xffff0000;
		}
		// false means this sample threw. section() then returns false for the whole image, but it
		// keeps painting.
		return !errorPrinted;
	}

} // class
