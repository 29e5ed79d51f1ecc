/*
 * Draws one planar slice of a bricked 3D mask into an ARGB pixel buffer: it tints covered pixels,
 * draws only the mask's outline, or does both. section reads the bounding box and clears a
 * reusable byte canvas. One of three row loops then walks sample positions from the slice origin
 * along the col and row vectors. For each row, computeFromTo clips the columns to the bounding
 * box, and sampleChecked interpolates the mask value at each sample. Values either blend straight
 * into the destination or go to the canvas, where drawContour traces an outline with
 * MarchingSquares and stamps it through setPoint. Colour and opacity are cached by
 * updateVisualProperties and stay fixed until it runs again.
 */
package com.dalvelia.seg.smoothmask;

import com.dalvelia.seg.BoundingBox;
import com.dalvelia.seg.IMaskSectionIterator;
import com.dalvelia.seg.ISmoothMaskBrick;
import com.dalvelia.seg.MaskVisualProperties;

import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point2i;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Keeps per-slice scratch state (bounding box, canvas, fromTo), so one instance should not render
 * two slices at the same time.
 */
public class SmoothMaskSectionIterator implements IMaskSectionIterator {

	protected SmoothMask bm;

	/**
	 * Brick-grid dimensions, read once at construction and used to turn a brick coordinate into an
	 * index into bm.bricks.
	 */
	protected int xBricks, yBricks, zBricks;

	protected float alpha, oneMinusAlpha;

	/**
	 * Overlay colour already multiplied by alpha, so blending only has to scale the destination
	 * and add these.
	 */
	protected int red, green, blue;

	// Bounding box of the mask in SECTION PIXEL (data) COORDINATES!
	private int xMinBB, yMinBB, zMinBB, xMaxBB, yMaxBB, zMaxBB;

	private MaskVisualProperties.Style smoothMaskStyle;

	/**
	 * Reused output of computeFromTo: index 0 is the first column to sample and index 1 is one
	 * past the last.
	 */
	private int[] fromTo = new int[2];

	/**
	 * Iso value for contour tracing, about half of the 0..255 interpolated mask range.
	 */
	private final int threshold = 127;

	/**
	 * Holds the interpolated mask value per destination pixel for contour tracing; it starts at
	 * length 1 and is resized to the slice by section.
	 */
	protected byte[] bitMaskCanvas = new byte[1]; 

	/**
	 * Copies the brick-grid size once; a mask whose grid is later resized would need a new
	 * iterator.
	 */
	public SmoothMaskSectionIterator(SmoothMask bm) {
		this.bm = bm;
		this.xBricks = bm.getXBricks();
		this.yBricks = bm.getYBricks();
		this.zBricks = bm.getZBricks();

		MaskVisualProperties prop = bm.getProperties();
		updateVisualProperties(prop);
	}

	/**
	 * Caches style, opacity and premultiplied colour; the sampling methods read these fields
	 * instead of the properties.
	 */
	@Override
	public void updateVisualProperties(MaskVisualProperties prop) {
		this.smoothMaskStyle = prop.getStyle();
		this.alpha = prop.getAlpha();
		this.oneMinusAlpha = 1.0f - this.alpha;
		// oneMinusAlpha is computed before clamping, so an alpha of 1.5 clamps to 1 and its
		// negative complement clamps to 0.
		this.alpha = Math.min(1.0f, alpha);
		this.oneMinusAlpha = Math.max(0.0f, oneMinusAlpha);

		// Premultiplying means a red of 200 at alpha 0.5 is stored as 100.
		this.red = (int) (prop.getRed() * this.alpha);
		this.green = (int) (prop.getGreen() * this.alpha);
		this.blue = (int) (prop.getBlue() * this.alpha);
	}

	/**
	 * dst is row-major with stride dWidth; ori is the data position of pixel (0,0), and col and
	 * row are the data steps per pixel and per line.
	 */
	@Override
	public void section(int[] dst, int dOff, int dWidth, int dHeight,
			Point3d ori, Vector3d col, Vector3d row) {
		// The samplers index dst from 0, so a nonzero offset is handled by copying the region into
		// a temporary array, rendering into it and copying it back.
		if (dOff != 0) {
			int[] tmp = new int[dWidth * dHeight];
			System.arraycopy(dst, dOff, tmp, 0, tmp.length);
			section(tmp, 0, dWidth, dHeight, ori, col, row);
			System.arraycopy(tmp, 0, dst, dOff, tmp.length);
			return;
		}

		// The bounding box is read on every call rather than cached at construction, and all
		// clipping and bounds checks below use it.
		BoundingBox bb = bm.getBoundingBox();
		xMinBB = bb.getMinInData().x;
		yMinBB = bb.getMinInData().y;
		zMinBB = bb.getMinInData().z;
		xMaxBB = bb.getMaxInData().x;
		yMaxBB = bb.getMaxInData().y;
		zMaxBB = bb.getMaxInData().z;

		double sRowX = ori.x;
		double sRowY = ori.y;
		double sRowZ = ori.z;

		// The canvas is reallocated only when the slice size changes and is otherwise reused.
		if (bitMaskCanvas.length != dWidth * dHeight) {
			bitMaskCanvas = new byte[dWidth * dHeight];
		}

		// Clearing is required because sampleChecked writes only values above 0, so values from
		// the previous slice would otherwise survive.
		for (int i = 0; i < bitMaskCanvas.length; i++)
			bitMaskCanvas[i] = 0;

		// Filled blends colour only, Outline fills only the canvas and traces it, and
		// FilledOutline does both; any unlisted style falls back to Outline.
		switch (smoothMaskStyle) {
		case Filled:
			sectionFilled(dst, dOff, dWidth, dHeight, ori, col, row, sRowX,
					sRowY, sRowZ);
			break;
		case FilledOutline:
			sectionFilledOutline(dst, dOff, dWidth, dHeight, ori, col, row,
					sRowX, sRowY, sRowZ, threshold);
			break;
		case Outline:
		default:
			sectionOutline(dst, dOff, dWidth, dHeight, ori, col, row, sRowX,
					sRowY, sRowZ, threshold);
		}

	}

	/**
	 * Fills and records the canvas in one pass, then draws the contour last so the outline sits on
	 * top of the tint.
	 */
	private final void sectionFilledOutline(final int dst[], final int dOff,
			final int dWidth, final int dHeight, Point3d ori, Vector3d col,
			Vector3d row, double sRowX, double sRowY, double sRowZ,
			int threshold) {
		int x;
		int y;

		for (y = 0; y < dHeight; ++y) {
			computeFromTo(dWidth, sRowX, sRowY, sRowZ, col.x, col.y, col.z,
					fromTo);
			int f = fromTo[0];
			int t = fromTo[1];

			// Sampling starts at the first column inside the box rather than at column 0, so the
			// skipped columns are never visited.
			double sColX = sRowX + f * col.x;
			double sColY = sRowY + f * col.y;
			double sColZ = sRowZ + f * col.z;

			for (x = f; x < t; ++x) {
				// SAMPLE with subvoxel accuracy!
				sampleChecked(sColX, sColY, sColZ, bitMaskCanvas, dst, x, y, dWidth, dHeight, threshold);

				// NEXT pixel
				sColX += col.x;
				sColY += col.y;
				sColZ += col.z;
			}

			// NEXT row
			sRowX += row.x;
			sRowY += row.y;
			sRowZ += row.z;
		}

		drawContour(dst, bitMaskCanvas, dWidth, dHeight, threshold);

	}

	/**
	 * Passes a null canvas, so nothing is recorded and no contour is drawn.
	 */
	private final void sectionFilled(final int dst[], final int dOff,
			final int dWidth, final int dHeight, Point3d ori, Vector3d col,
			Vector3d row, double sRowX, double sRowY, double sRowZ) {
		int x;
		int y;

		for (y = 0; y < dHeight; ++y) {
			computeFromTo(dWidth, sRowX, sRowY, sRowZ, col.x, col.y, col.z,
					fromTo);
			int f = fromTo[0];
			int t = fromTo[1];

			double sColX = sRowX + f * col.x;
			double sColY = sRowY + f * col.y;
			double sColZ = sRowZ + f * col.z;

			for (x = f; x < t; ++x) {
				// SAMPLE with subvoxel accuracy!
				sampleChecked(sColX, sColY, sColZ, null, dst, x, y, dWidth, dHeight, threshold);

				// NEXT pixel
				sColX += col.x;
				sColY += col.y;
				sColZ += col.z;
			}

			// NEXT row
			sRowX += row.x;
			sRowY += row.y;
			sRowZ += row.z;
		}

	}

	/**
	 * Passes a null destination, so pixels change only where drawContour stamps the outline.
	 */
	private final void sectionOutline(final int dst[], final int dOff,
			final int dWidth, final int dHeight, Point3d ori, Vector3d col,
			Vector3d row, double sRowX, double sRowY, double sRowZ, int threshold) {
		int x;
		int y;

		for (y = 0; y < dHeight; ++y) {
			computeFromTo(dWidth, sRowX, sRowY, sRowZ, col.x, col.y, col.z,
					fromTo);
			int f = fromTo[0];
			int t = fromTo[1];

			double sColX = sRowX + f * col.x;
			double sColY = sRowY + f * col.y;
			double sColZ = sRowZ + f * col.z;

			for (x = f; x < t; ++x) {
				// SAMPLE with subvoxel accuracy!
				sampleChecked(sColX, sColY, sColZ, bitMaskCanvas, null, x, y, dWidth, dHeight, threshold);

				// NEXT pixel
				sColX += col.x;
				sColY += col.y;
				sColZ += col.z;
			}

			// NEXT row
			sRowX += row.x;
			sRowY += row.y;
			sRowZ += row.z;
		}

		drawContour(dst, bitMaskCanvas, dWidth, dHeight, threshold);

	}

	/**
	 * Each run builds a fresh MarchingSquares over the whole canvas; a null point list leaves dst
	 * unchanged.
	 */
	private final void drawContour(int dst[], byte[] bitMaskCanvas,
			int dWidth, int dHeight, int threshold) {

		MarchingSquares contourM = new MarchingSquares();
		contourM.doMarch(bitMaskCanvas, dWidth, dHeight, threshold);
		List<Point2i> contour = contourM.getMarchs();

		if (contour != null) {
			Iterator<Point2i> mItr = contour.iterator();
			while (mItr.hasNext()) {
				Point2i pt = mItr.next();

				// Each contour point is stamped as a plus shape about three pixels wide; setPoint
				// drops any arm that falls off the canvas.
				setPoint(dst, dWidth, dHeight, pt.x, pt.y);
				setPoint(dst, dWidth, dHeight, pt.x + 1, pt.y);
				setPoint(dst, dWidth, dHeight, pt.x, pt.y + 1);
				setPoint(dst, dWidth, dHeight, pt.x - 1, pt.y);
				setPoint(dst, dWidth, dHeight, pt.x, pt.y - 1);
			}
		}

	}

	/**
	 * Clips the ray p + t*d, with t from 0 to width, against the bounding box using the slab
	 * method, and writes the truncated t range into fromTo.
	 */
	private final void computeFromTo(int width, // section width
			double pX, double pY, double pZ, // position
			double dX, double dY, double dZ, // direction
			int[] fromTo // to be modified
	) {

		// Rejects rows that start outside the box on some axis and do not move toward it; this
		// also covers a zero step on that axis, which the plane tests below treat as unbounded.
		if ((pX > xMaxBB && dX >= 0) || (pX < xMinBB && dX <= 0)
				|| (pY > yMaxBB && dY >= 0) || (pY < yMinBB && dY <= 0)
				|| (pZ > zMaxBB && dZ >= 0) || (pZ < zMinBB && dZ <= 0)) {
			// no-intersection
			fromTo[0] = 0;
			fromTo[1] = 0;
			return;
		}

		double min = 0;
		double max = width;
		double l1 = 0;
		double l2 = width;

		// INTERSECT x planes
		if (dX != 0) {
			// Example: pX = -5, dX = 1 and an x range of 0..20 give l1 = 5 and l2 = 25; a negative
			// step makes l2 smaller, hence the swap.
			l1 = (xMinBB - pX) / dX;
			l2 = (xMaxBB - pX) / dX;

			if (l2 < l1) {
				double t = l1;
				l1 = l2;
				l2 = t;
			}
		}
		// The interval only shrinks: min starts at 0 and max at width, so the result always lies
		// within the slice row.
		if (l1 > min)
			min = l1;
		if (l2 < max)
			max = l2;

		// INTERSECT y planes
		l1 = 0;
		l2 = width;
		if (dY != 0) {
			l1 = (yMinBB - pY) / dY;
			l2 = (yMaxBB - pY) / dY;

			if (l2 < l1) {
				double t = l1;
				l1 = l2;
				l2 = t;
			}
		}
		if (l1 > min)
			min = l1;
		if (l2 < max)
			max = l2;

		// INTERSECT z planes
		l1 = 0;
		l2 = width;
		if (dZ != 0) {
			l1 = (zMinBB - pZ) / dZ;
			l2 = (zMaxBB - pZ) / dZ;

			if (l2 < l1) {
				double t = l1;
				l1 = l2;
				l2 = t;
			}
		}
		if (l1 > min)
			min = l1;
		if (l2 < max)
			max = l2;

		// Casting truncates, so 2.7..10.9 becomes columns 2 to 9; if min ends above max the range
		// is empty and the row loop skips the row.
		fromTo[0] = (int) min;
		fromTo[1] = (int) max;
	}

	/**
	 * Trilinearly interpolates the mask at a fractional data position, then writes the value to
	 * the canvas, blends it into dest, or both, depending on which of them are non-null.
	 */
	private final void sampleChecked(final double sColX, final double sColY,
			final double sColZ, final byte[] bitMaskCanvas, final int[] dest,
			int x, final int y, final int dWidth, final int dHeight,
			final int threshold) {
		int val = 0;
		try {
			// The box is half-open: samples at the max coordinate are skipped, and out-of-box
			// samples leave both outputs untouched.
			if (sColX < xMaxBB && sColX >= xMinBB && sColY < yMaxBB
					&& sColY >= yMinBB && sColZ < zMaxBB && sColZ >= zMinBB) {
				// The fractional parts are the interpolation weights toward the +1 neighbour on
				// each axis.
				double aX = sColX - (int) sColX;
				double aY = sColY - (int) sColY;
				double aZ = sColZ - (int) sColZ;

				int bX, bY, bZ; // index of brick corresponding to sCol
				int bX_, bY_; // index of the neighbouring brick
				byte val000 = 0, val100 = 0, val010 = 0, val110 = 0, val001 = 0, val101 = 0, val011 = 0, val111 = 0;
				int dX, dY, dZ;
				ISmoothMaskBrick brick;

				// brick type 0 is empty, type 2 is full

				// 000 --------------------------------------------
				bX = (int) sColX / SmoothMaskBrick.BrickSize;
				bY = (int) sColY / SmoothMaskBrick.BrickSize;
				bZ = (int) sColZ / SmoothMaskBrick.BrickSize;

				// Bricks are stored x-fastest, then y, then z.
				brick = bm.bricks[bX + bY * xBricks + bZ * xBricks * yBricks];

				// Type 0 and type 2 bricks answer without reading voxels, as 0 and as 255 (byte
				// -1).
				if (brick.getType() == 0) {
					val000 = 0;
				} else if (brick.getType() == 2) {
					val000 = (byte) -1;
				} else {
					dX = (int) sColX % SmoothMaskBrick.BrickSize;
					dY = (int) sColY % SmoothMaskBrick.BrickSize;
					dZ = (int) sColZ % SmoothMaskBrick.BrickSize;
					// Voxel offset inside the brick, x-fastest, using SlabSize as the z stride.
					val000 = brick.getByte(dX + dY
							* SmoothMaskBrick.BrickSize + dZ
							* SmoothMaskBrick.SlabSize);
				}

				// 100 --------------------------------------------

				if (sColX < xMaxBB - 1) {
					// A neighbour at or past max - 1 is not read, and its corner keeps the value
					// 0, which fades the edge.
					bX_ = ((int) sColX + 1) / SmoothMaskBrick.BrickSize;
					brick = bm.bricks[bX_ + bY * xBricks + bZ * xBricks * yBricks];
					if (brick.getType() == 0) {
						val100 = 0;
					} else if (brick.getType() == 2) {
						val100 = (byte) -1;
					} else {
						dX = ((int) sColX + 1) % SmoothMaskBrick.BrickSize;
						dY = (int) sColY % SmoothMaskBrick.BrickSize;
						dZ = (int) sColZ % SmoothMaskBrick.BrickSize;
						val100 = brick.getByte(dX + dY
								* SmoothMaskBrick.BrickSize + dZ
								* SmoothMaskBrick.SlabSize);
					}
				}

				// 010 --------------------------------------------

				if (sColY < yMaxBB - 1) {
					bY_ = ((int) sColY + 1) / SmoothMaskBrick.BrickSize;
					brick = bm.bricks[bX + bY_ * xBricks + bZ * xBricks * yBricks];
					if (brick.getType() == 0) {
						val010 = 0;
					} else if (brick.getType() == 2) {
						val010 = (byte) -1;
					} else {
						dX = (int) sColX % SmoothMaskBrick.BrickSize;
						dY = ((int) sColY + 1) % SmoothMaskBrick.BrickSize;
						dZ = (int) sColZ % SmoothMaskBrick.BrickSize;
						val010 = brick.getByte(dX + dY
								* SmoothMaskBrick.BrickSize + dZ
								* SmoothMaskBrick.SlabSize);
					}
				}

				// 110 --------------------------------------------

				if (sColX < xMaxBB - 1 && sColY < yMaxBB - 1) {
					bX_ = ((int) sColX + 1) / SmoothMaskBrick.BrickSize;
					bY_ = ((int) sColY + 1) / SmoothMaskBrick.BrickSize;
					brick = bm.bricks[bX_ + bY_ * xBricks + bZ * xBricks * yBricks];
					if (brick.getType() == 0) {
						val110 = 0;
					} else if (brick.getType() == 2) {
						val110 = (byte) -1;
					} else {
						dX = ((int) sColX + 1) % SmoothMaskBrick.BrickSize;
						dY = ((int) sColY + 1) % SmoothMaskBrick.BrickSize;
						dZ = (int) sColZ % SmoothMaskBrick.BrickSize;
						val110 = brick.getByte(dX + dY
								* SmoothMaskBrick.BrickSize + dZ
								* SmoothMaskBrick.SlabSize);
					}
				}

				// 001 --------------------------------------------

				if (sColZ < zMaxBB - 1) {
					// bZ now holds the brick z of the next voxel layer, and the 101, 011 and 111
					// corners below rely on that.
					bZ = ((int) sColZ + 1) / SmoothMaskBrick.BrickSize;
					brick = bm.bricks[bX + bY * xBricks + bZ * xBricks * yBricks];
					if (brick.getType() == 0) {
						val001 = 0;
					} else if (brick.getType() == 2) {
						val001 = (byte) -1;
					} else {
						dX = (int) sColX % SmoothMaskBrick.BrickSize;
						dY = (int) sColY % SmoothMaskBrick.BrickSize;
						dZ = ((int) sColZ + 1) % SmoothMaskBrick.BrickSize;
						val001 = brick.getByte(dX + dY
								* SmoothMaskBrick.BrickSize + dZ
								* SmoothMaskBrick.SlabSize);
					}
				}

				// 101 --------------------------------------------

				if (sColX < xMaxBB - 1 && sColZ < zMaxBB - 1) {
					bX_ = ((int) sColX + 1) / SmoothMaskBrick.BrickSize;
					brick = bm.bricks[bX_ + bY * xBricks + bZ * xBricks * yBricks];
					if (brick.getType() == 0) {
						val101 = 0;
					} else if (brick.getType() == 2) {
						val101 = (byte) -1;
					} else {
						dX = ((int) sColX + 1) % SmoothMaskBrick.BrickSize;
						dY = (int) sColY % SmoothMaskBrick.BrickSize;
						dZ = ((int) sColZ + 1) % SmoothMaskBrick.BrickSize;
						val101 = brick.getByte(dX + dY
								* SmoothMaskBrick.BrickSize + dZ
								* SmoothMaskBrick.SlabSize);
					}
				}

				// 011 --------------------------------------------

				if (sColY < yMaxBB - 1 && sColZ < zMaxBB - 1) {
					bY_ = ((int) sColY + 1) / SmoothMaskBrick.BrickSize;
					brick = bm.bricks[bX + bY_ * xBricks + bZ * xBricks * yBricks];
					if (brick.getType() == 0) {
						val011 = 0;
					} else if (brick.getType() == 2) {
						val011 = (byte) -1;
					} else {
						dX = (int) sColX % SmoothMaskBrick.BrickSize;
						dY = ((int) sColY + 1) % SmoothMaskBrick.BrickSize;
						dZ = ((int) sColZ + 1) % SmoothMaskBrick.BrickSize;
						val011 = brick.getByte(dX + dY
								* SmoothMaskBrick.BrickSize + dZ
								* SmoothMaskBrick.SlabSize);
					}
				}

				// 111 --------------------------------------------

				if (sColX < xMaxBB - 1 && sColY < yMaxBB - 1
						&& sColZ < zMaxBB - 1) {
					bX_ = ((int) sColX + 1) / SmoothMaskBrick.BrickSize;
					bY_ = ((int) sColY + 1) / SmoothMaskBrick.BrickSize;
					brick = bm.bricks[bX_ + bY_ * xBricks + bZ * xBricks * yBricks];
					if (brick.getType() == 0) {
						val111 = 0;
					} else if (brick.getType() == 2) {
						val111 = (byte) -1;
					} else {
						dX = ((int) sColX + 1) % SmoothMaskBrick.BrickSize;
						dY = ((int) sColY + 1) % SmoothMaskBrick.BrickSize;
						dZ = ((int) sColZ + 1) % SmoothMaskBrick.BrickSize;
						val111 = brick.getByte(dX + dY
								* SmoothMaskBrick.BrickSize + dZ
								* SmoothMaskBrick.SlabSize);
					}
				}

				// Interpolates along x first, then y, then z. Example: aX = 0.25 with val000 = 255
				// and val100 = 0 gives val00 = 191.25.
				double val00 = ((val000) & 0xFF) * (1 - aX) + ((val100) & 0xFF)
						* aX;
				double val10 = ((val010) & 0xFF) * (1 - aX) + ((val110) & 0xFF)
						* aX;
				double val01 = ((val001) & 0xFF) * (1 - aX) + ((val101) & 0xFF)
						* aX;
				double val11 = ((val011) & 0xFF) * (1 - aX) + ((val111) & 0xFF)
						* aX;

				double val0 = val00 * (1 - aY) + val10 * aY;
				double val1 = val01 * (1 - aY) + val11 * aY;

				val = (int) (val0 * (1 - aZ) + val1 * aZ);
				// The & 0xFF turns corner bytes of -1 into 255, so fully inside reads as 255.
				val = val & 0xFF;

				// Only positive values are written, relying on section having cleared the canvas.
				if (bitMaskCanvas != null && val > 0) {
					bitMaskCanvas[x + y * dWidth] = (byte) (val & 0XFF);
				}

				if (dest != null && val > 0) {
					// Scales opacity by coverage. With alpha 0.5, val 255, a destination red of
					// 100 and a stored red of 100, the result is 100*0.5 + 100 = 150.
					double valAlpha = (this.alpha * val / 255.0);
					double valOneMinusAlpha = 1 - valAlpha;

					int argb = dest[x + y * dWidth];
					// The destination alpha byte is kept; only the colour channels change.
					int alpha = (argb >> 24) & 0xFF;
					int red = (argb >> 16) & 0xFF;
					int green = (argb >> 8) & 0xFF;
					int blue = (argb) & 0xFF;

					red = (int) (red * valOneMinusAlpha);
					green = (int) (green * valOneMinusAlpha);
					blue = (int) (blue * valOneMinusAlpha);

					red = (int) (this.red * val / 255.0 + red);
					green = (int) (this.green * val / 255.0 + green);
					blue = (int) (this.blue * val / 255.0 + blue);

					dest[x + y * dWidth] = (alpha << 24) | (red << 16)
							| (green << 8) | blue;

				}

			}
		} catch (IndexOutOfBoundsException iob) {
			// An index error from brick lookup is logged, and the pixel is marked fully inside on
			// the canvas argument.
			System.out.println("x: " + sColX + " y: " + sColY + " z: " + sColZ
					+ " v: " + val);
			bitMaskCanvas[x + y * dWidth] = (byte) -1;
		}
	}

	/**
	 * Blends the overlay at full opacity for one pixel; coordinates outside the slice are ignored.
	 * Alpha 0.5, destination red 100 and stored red 100 give 150.
	 */
	private void setPoint(int dst[], int dWidth, int dHeight, int x, int y) {
		if (x >= 0 && x < dWidth && y >= 0 && y < dHeight) {
			int argb = dst[x + y * dWidth];

			int alpha = (argb >> 24) & 0xFF;
			int red = (argb >> 16) & 0xFF;
			int green = (argb >> 8) & 0xFF;
			int blue = (argb) & 0xFF;

			red = (int) (red * oneMinusAlpha);
			green = (int) (green * oneMinusAlpha);
			blue = (int) (blue * oneMinusAlpha);

			red = (this.red + red);
			green = (this.green + green);
			blue = (this.blue + blue);

			dst[x + y * dWidth] = ((alpha << 24) + (red << 16) + (green << 8)
					+ blue);
		}
	}
}
