package com.dalvelia.renderer.vol.internal.bricked;

import com.dalvelia.renderer.vol.ISectionIterator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Iterates over the points on a plane to sample the volume with trilinear
 * interpolation.
 * 
 * @see com.dalvelia.renderer.vol.internal.bricked.BrickedVolume
 */
public class BrickedSectionIteratorTriLinOp1 implements ISectionIterator {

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
	public BrickedSectionIteratorTriLinOp1(BrickedVolume vol) {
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
			computeFromTo(dWidth, sRowX, sRowY, sRowZ, col.x, col.y, col.z, fromTo);
			// Paint the line.
			int f = fromTo[0];
			int t = fromTo[1];
			// Obtain coordinates of first sample.
			double sColX = sRowX + f * col.x;
			double sColY = sRowY + f * col.y;
			double sColZ = sRowZ + f * col.z;
			for (int x = f; x < t; x++) {
				if (!sampleChecked(sColX, sColY, sColZ, dst, dOff + x, y, dWidth, lut, l_bgnd)) {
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
			// Pixels before f and from t on are background. Together with the sampled span [f, t),
			// this writes every pixel of row y exactly once.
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
	 * Writes the result into the provided array of size 2.
	 */
	private final void computeFromTo(int width, double pX, double pY, double pZ, double dX, double dY, double dZ, int[] fromTo) {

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
		// With dX == 0 this axis places no limit, so the full [0, width) range is used. The start
		// is already known to lie inside this slab.
		l2 = width;
		if (dX != 0) {
			// Entry and exit lambdas for the x slab. Example: pX = -2, dX = 0.5, xSize = 10 gives
			// l1 = 4, l2 = 24. A negative dX gives them reversed, hence the swap.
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
		// The interval is the intersection over all three axes, clipped to [0, width). Truncating
		// min can make the first sample fall before the entry point, which sampleChecked catches.
		// If min > max, the caller treats it as no hit.
		fromTo[0] = (int)min;
		fromTo[1] = (int)max;

	}

	/**
	 * Interpolate a value from the volume data.
	 * Also make sure that the current (x,y,z) really is inside the volume.
	 * If not, paint the background...
	 */
	private final boolean sampleChecked(double sColX, double sColY, double sColZ, int[] dst, int x, int y, int dWidth, int[] lut, int l_bgnd) {
		boolean errorPrinted = false;
		int val = 0;
		try {
			// Truncating min to an int in computeFromTo can put the first sample just outside the
			// volume, so every point is range-checked here and painted with background if it falls
			// outside.
			if ((sColX < xSize) && (sColX >= 0) && (sColY < ySize) && (sColY >= 0) && (sColZ < zSize) && (sColZ >= 0)) {

				// Fractional parts used as interpolation weights.
				double aX = sColX - (int)sColX;
				double aY = sColY - (int)sColY;
				double aZ = sColZ - (int)sColZ;
				// Get the new brick.
				int bX = ((int)sColX) / (BrickedVolume.BrickSize);
				int bY = ((int)sColY) / (BrickedVolume.BrickSize);
				int bZ = ((int)sColZ) / (BrickedVolume.BrickSize);
				// Bricks are stored x-fastest, then y, then z. With brick size B, voxel x = B+3
				// lies in brick column 1 at offset 3, so bX = 1 and dX = 3.
				short[] brick = bricks[bX + bY * xBricks + bZ * xBricks * yBricks];
				// Get the new datum.
				int dX = ((int)sColX) % (BrickedVolume.BrickSize);
				int dY = ((int)sColY) % (BrickedVolume.BrickSize);
				int dZ = ((int)sColZ) % (BrickedVolume.BrickSize);
				// Sampling the first point...
				int val000 = brick[dX + dY * (BrickedVolume.BrickSize) + dZ * (BrickedVolume.BrickSize) * (BrickedVolume.BrickSize)];
				// Next in x: get the new brick...
				int val100 = 0;
				// The +1 neighbour exists only below the last index. On the last row of voxels it
				// stays 0, but its weight aX is still applied, so edge samples are pulled toward
				// 0.
				if (sColX < (xSize - 1)) {
					// The neighbour may sit in the next brick: at offset B-1, x+1 wraps to offset
					// 0 of brick bX+1. That is why the brick and offset are recomputed for every
					// corner.
					bX = (((int)sColX) + 1) / (BrickedVolume.BrickSize);
					bY = ((int)sColY) / (BrickedVolume.BrickSize);
					bZ = ((int)sColZ) / (BrickedVolume.BrickSize);
					brick = bricks[bX + bY * xBricks + bZ * xBricks * yBricks];
					// Get the new datum.
					dX = (((int)sColX) + 1) % (BrickedVolume.BrickSize);
					dY = ((int)sColY) % (BrickedVolume.BrickSize);
					dZ = ((int)sColZ) % (BrickedVolume.BrickSize);
					val100 = brick[dX + dY * (BrickedVolume.BrickSize) + dZ * (BrickedVolume.BrickSize) * (BrickedVolume.BrickSize)];
				}
				// Next in y: get the new brick...
				int val010 = 0;
				if (sColY < (ySize - 1)) {
					bX = ((int)sColX) / (BrickedVolume.BrickSize);
					bY = (((int)sColY) + 1) / (BrickedVolume.BrickSize);
					bZ = ((int)sColZ) / (BrickedVolume.BrickSize);
					brick = bricks[bX + bY * xBricks + bZ * xBricks * yBricks];
					// Get the new datum.
					dX = ((int)sColX) % (BrickedVolume.BrickSize);
					dY = (((int)sColY) + 1) % (BrickedVolume.BrickSize);
					dZ = ((int)sColZ) % (BrickedVolume.BrickSize);
					val010 = brick[dX + dY * (BrickedVolume.BrickSize) + dZ * (BrickedVolume.BrickSize) * (BrickedVolume.BrickSize)];
				}
				// Diagonal in xy:
				int val110 = 0;
				if ((sColX < (xSize - 1)) && (sColY < (ySize - 1))) {
					bX = (((int)sColX) + 1) / (BrickedVolume.BrickSize);
					bY = (((int)sColY) + 1) / (BrickedVolume.BrickSize);
					bZ = ((int)sColZ) / (BrickedVolume.BrickSize);
					brick = bricks[bX + bY * xBricks + bZ * xBricks * yBricks];
					// Get the new datum.
					dX = (((int)sColX) + 1) % (BrickedVolume.BrickSize);
					dY = (((int)sColY) + 1) % (BrickedVolume.BrickSize);
					dZ = ((int)sColZ) % (BrickedVolume.BrickSize);
					val110 = brick[dX + dY * (BrickedVolume.BrickSize) + dZ * (BrickedVolume.BrickSize) * (BrickedVolume.BrickSize)];
				}
				// Next in z: get the new brick...
				int val001 = 0;
				if (sColZ < (zSize - 1)) {
					bX = ((int)sColX) / (BrickedVolume.BrickSize);
					bY = ((int)sColY) / (BrickedVolume.BrickSize);
					bZ = (((int)sColZ) + 1) / (BrickedVolume.BrickSize);
					brick = bricks[bX + bY * xBricks + bZ * xBricks * yBricks];
					// Get the new datum.
					dX = ((int)sColX) % (BrickedVolume.BrickSize);
					dY = ((int)sColY) % (BrickedVolume.BrickSize);
					dZ = (((int)sColZ) + 1) % (BrickedVolume.BrickSize);
					val001 = brick[dX + dY * (BrickedVolume.BrickSize) + dZ * (BrickedVolume.BrickSize) * (BrickedVolume.BrickSize)];
				}
				// Diagonal in xz:
				int val101 = 0;
				if ((sColX < (xSize - 1)) && (sColZ < (zSize - 1))) {
					bX = (((int)sColX) + 1) / (BrickedVolume.BrickSize);
					bY = ((int)sColY) / (BrickedVolume.BrickSize);
					bZ = (((int)sColZ) + 1) / (BrickedVolume.BrickSize);
					brick = bricks[bX + bY * xBricks + bZ * xBricks * yBricks];
					// Get the new datum.
					dX = (((int)sColX) + 1) % (BrickedVolume.BrickSize);
					dY = ((int)sColY) % (BrickedVolume.BrickSize);
					dZ = (((int)sColZ) + 1) % (BrickedVolume.BrickSize);
					val101 = brick[dX + dY * (BrickedVolume.BrickSize) + dZ * (BrickedVolume.BrickSize) * (BrickedVolume.BrickSize)];
				}
				// Diagonal in yz:
				int val011 = 0;
				if ((sColY < (ySize - 1)) && (sColZ < (zSize - 1))) {
					bX = ((int)sColX) / (BrickedVolume.BrickSize);
					bY = (((int)sColY) + 1) / (BrickedVolume.BrickSize);
					bZ = (((int)sColZ) + 1) / (BrickedVolume.BrickSize);
					brick = bricks[bX + bY * xBricks + bZ * xBricks * yBricks];
					// Get the new datum.
					dX = ((int)sColX) % (BrickedVolume.BrickSize);
					dY = (((int)sColY) + 1) % (BrickedVolume.BrickSize);
					dZ = (((int)sColZ) + 1) % (BrickedVolume.BrickSize);
					val011 = brick[dX + dY * (BrickedVolume.BrickSize) + dZ * (BrickedVolume.BrickSize) * (BrickedVolume.BrickSize)];
				}
				// Diagonal in xyz:
				int val111 = 0;
				if ((sColX < (xSize - 1)) && (sColY < (ySize - 1)) && (sColZ < (zSize - 1))) {
					bX = (((int)sColX) + 1) / (BrickedVolume.BrickSize);
					bY = (((int)sColY) + 1) / (BrickedVolume.BrickSize);
					bZ = (((int)sColZ) + 1) / (BrickedVolume.BrickSize);
					brick = bricks[bX + bY * xBricks + bZ * xBricks * yBricks];
					// Get the new datum.
					dX = (((int)sColX) + 1) % (BrickedVolume.BrickSize);
					dY = (((int)sColY) + 1) % (BrickedVolume.BrickSize);
					dZ = (((int)sColZ) + 1) % (BrickedVolume.BrickSize);
					val111 = brick[dX + dY * (BrickedVolume.BrickSize) + dZ * (BrickedVolume.BrickSize) * (BrickedVolume.BrickSize)];
				}

				// Shorts are sign-extended when widened, so the mask reads them as unsigned
				// 0..65535. A stored -1 becomes 65535, not -1.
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
			} else {
				dst[x + y * dWidth] = l_bgnd;
			}
		} catch (java.lang.IndexOutOfBoundsException iob) {
			// errorPrinted is local and starts false, so the coordinates are printed for every
			// failing sample.
			if (!errorPrinted) {
				System.out.println("x: " + sColX + " y: " + sColY + " z: " + sColZ + " v: " + val);
			}
			errorPrinted = true;
			// Paint opaque red whenever hit.
			dst[x + y * dWidth] = 0xffff0000;
		}
		// Returns false only when the sample threw an index exception. Pixels outside the volume
		// still return true.
		return !errorPrinted;
	}

} // class
