package com.dalvelia.data.nondicom.kretz.internal.wav;

/**
 * Class WaveletTransform implements the wavelet transform.
 */
public class WaveletTransform {
	// Attributes

	/** the wavelet. */
	protected IWavelet wav;

	// Constructor

	/**
	 * Creates a new {@linkplain WaveletTransform} that uses the given wavelet.
	 *
	 * @param wav   the wavelet to use.
	 */
	public WaveletTransform(IWavelet wav) {
		this.wav = wav;
	}

	// Methods

	/**
	 * Folds the given data in {@code X Y Z} order.
	 * <ul>
	 * <li> ordered - pixel data, encoded in {@code Z Y X},
	 * <li> xSizeZyl - buffer dimension in {@code X},
	 * <li> ySizeZyl - buffer dimension in {@code Y},
	 * <li> zSizeZyl - buffer dimension in {@code Z},
	 * <li> xTileL - tile dimension in {@code X, L}evel 0,
	 * <li> yTileL - tile dimension in {@code Y, L}evel 0,
	 * <li> zTileL - tile dimension in {@code Z, L}evel 0,
	 * <li> zTileM - tile dimension in {@code Z, M}iddle,
	 * <li> zTileS - tile dimension in {@code Z, S}mallest.
	 * </ul>
	 *
	 * @param ordered   the <em>ordered</em> buffer, see method argument list.
	 * @param xSizeZyl  the buffer dimension in {@code X}.
	 * @param ySizeZyl  the buffer dimension in {@code Y}.
	 * @param zSizeZyl  the buffer dimension in {@code Z}.
	 * @param xTileL    the tile dimension in {@code X} at level 0.
	 * @param yTileL    the tile dimension in {@code Y} at level 0.
	 * @param zTileL    the tile dimension in {@code Z} at level 0.
	 * @param zTileM    the tile dimension in {@code Z} at the middle level.
	 * @param zTileS    the tile dimension in {@code Z} at the highest level.
	 */
	public void foldXYZ(short[] ordered, int xSizeZyl, int ySizeZyl, int zSizeZyl,
			int xTileL, int yTileL, int zTileL, int zTileM, int zTileS) {
		// Slice stride. Example: 64 x 32 gives 2048 samples per Z slice.
		int xySizeZyl = xSizeZyl * ySizeZyl;

		// @formatter:off

		// XYZ
		//
		for (int z = 0; z < zTileM; z++) {
			// Folds in X: 000.
			//
			foldX(ordered, xSizeZyl, z * xySizeZyl, xTileL, yTileL);
		}
		// Y runs only after X has finished on every slice in the small block, because each axis
		// pass reads the previous one's output.
		for (int z = 0; z < zTileM; z++) {
			// Folds in Y: 016.
			//
			foldY(ordered, xSizeZyl, z * xySizeZyl, xTileL, yTileL);
		}
		// Folds in Z: 032.
		//
		foldZ(ordered, xSizeZyl, xySizeZyl, 0, xTileL, yTileL, 2 * zTileS);
		// The second level spans the whole buffer and must follow the small-block pass, whose
		// output is its low band.
		for (int z = 0; z < zSizeZyl; z++) {
			// Folds in X: 048.
			//
			foldX(ordered, xSizeZyl, z * xySizeZyl, xSizeZyl, ySizeZyl);
		}
		// XYZ
		//
		for (int z = 0; z < zSizeZyl; z++) {
			// Folds in Y: 064.
			//
			foldY(ordered, xSizeZyl, z * xySizeZyl, xSizeZyl, ySizeZyl);
		}
		// Folds in Z: 080.
		//
		foldZ(ordered, xSizeZyl, xySizeZyl, 0, xSizeZyl, ySizeZyl, 2 * zTileL);

		// @formatter:on
	}

	/**
	 * Folds the given data in {@code YXZ} order.
	 * <ul>
	 * <li> ordered - pixel data, encoded in {@code Z Y X},
	 * <li> xSizeZyl - buffer dimension in {@code X},
	 * <li> ySizeZyl - buffer dimension in {@code Y},
	 * <li> zSizeZyl - buffer dimension in {@code Z},
	 * <li> xTileL - tile dimension in {@code X, L}evel 0,
	 * <li> yTileL - tile dimension in {@code Y, L}evel 0,
	 * <li> zTileL - tile dimension in {@code Z, L}evel 0,
	 * <li> zTileM - tile dimension in {@code Z, M}iddle,
	 * <li> zTileS - tile dimension in {@code Z, S}mallest.
	 * </ul>
	 *
	 * @param ordered   the <em>ordered</em> buffer, see method argument list.
	 * @param xSizeZyl  the buffer dimension in {@code X}.
	 * @param ySizeZyl  the buffer dimension in {@code Y}.
	 * @param zSizeZyl  the buffer dimension in {@code Z}.
	 * @param xTileL    the tile dimension in {@code X} at level 0.
	 * @param yTileL    the tile dimension in {@code Y} at level 0.
	 * @param zTileL    the tile dimension in {@code Z} at level 0.
	 * @param zTileM    the tile dimension in {@code Z} at the middle level.
	 * @param zTileS    the tile dimension in {@code Z} at the highest level.
	 */
	public void foldYXZ(short[] ordered, int xSizeZyl, int ySizeZyl, int zSizeZyl,
			int xTileL, int yTileL, int zTileL, int zTileM, int zTileS) {
		int xySizeZyl = xSizeZyl * ySizeZyl;

		// YXZ
		//
		for (int z = 0; z < zTileM; z++) {
			// Folds in Y: 000.
			//
			foldY(ordered, xSizeZyl, z * xySizeZyl, xTileL, yTileL);
		}
		// Same two-level order as foldXYZ, with Y and X swapped within each level.
		for (int z = 0; z < zTileM; z++) {
			// Folds in X: 016.
			//
			foldX(ordered, xSizeZyl, z * xySizeZyl, xTileL, yTileL);
		}
		// Folds in Z: 032.
		//
		foldZ(ordered, xSizeZyl, xySizeZyl, 0, xTileL, yTileL, 2 * zTileS);
		// The second level covers the full buffer and relies on the first level being complete.
		for (int z = 0; z < zSizeZyl; z++) {
			// Folds in Y: 048.
			//
			foldY(ordered, xSizeZyl, z * xySizeZyl, xSizeZyl, ySizeZyl);
		}
		// YXZ
		//
		for (int z = 0; z < zSizeZyl; z++) {
			// Folds in X: 064.
			//
			foldX(ordered, xSizeZyl, z * xySizeZyl, xSizeZyl, ySizeZyl);
		}
		// Folds in Z: 080.
		//
		foldZ(ordered, xSizeZyl, xySizeZyl, 0, xSizeZyl, ySizeZyl, 2 * zTileL);
	}

	/**
	 * Folds the given data in {@code Z Y X} order.
	 *
	 * @param ordered   the <em>ordered</em> buffer, see method argument list.
	 * @param xSizeZyl  the buffer dimension in {@code X}.
	 * @param ySizeZyl  the buffer dimension in {@code Y}.
	 * @param zSizeZyl  the buffer dimension in {@code Z}.
	 * @param xTileL    the tile dimension in {@code X} at level 0.
	 * @param yTileL    the tile dimension in {@code Y} at level 0.
	 * @param zTileL    the tile dimension in {@code Z} at level 0.
	 * @param zTileM    the tile dimension in {@code Z} at the middle level.
	 * @param zTileS    the tile dimension in {@code Z} at the highest level.
	 */
	public void foldZYX(short[] ordered, int xSizeZyl, int ySizeZyl, int zSizeZyl,
			int xTileL, int yTileL, int zTileL, int zTileM, int zTileS) {
		int xySizeZyl = xSizeZyl * ySizeZyl;

		// ZYX
		//
		// Folds in Z: 000.
		//
		foldZ(ordered, xSizeZyl, xySizeZyl, 0, xTileL, yTileL, 2 * zTileS);
		// Here Z is folded first at each level, so the folds run in the reverse order of the X, Y,
		// Z passes.
		for (int z = 0; z < zTileM; z++) {
			// Folds in Y: 016.
			//
			foldY(ordered, xSizeZyl, z * xySizeZyl, xTileL, yTileL);
		}
		for (int z = 0; z < zTileM; z++) {
			// Folds in X: 032.
			//
			foldX(ordered, xSizeZyl, z * xySizeZyl, xTileL, yTileL);
		}
		// Folds in Z: 048.
		//
		foldZ(ordered, xSizeZyl, xySizeZyl, 0, xSizeZyl, ySizeZyl, 2 * zTileL);
		// The full-size Y and X passes come after the full-size Z fold.
		for (int z = 0; z < zSizeZyl; z++) {
			// Folds in Y: 064.
			//
			foldY(ordered, xSizeZyl, z * xySizeZyl, xSizeZyl, ySizeZyl);
		}
		for (int z = 0; z < zSizeZyl; z++) {
			// Folds in X: 080.
			//
			foldX(ordered, xSizeZyl, z * xySizeZyl, xSizeZyl, ySizeZyl);
		}
	}

	/**
	 * Folds the given data along the X axis.
	 *
	 * @param ordered   the <em>ordered</em> buffer, see method argument list.
	 * @param xSizeZyl  the buffer dimension in {@code X}.
	 * @param off       the buffer offset.
	 * @param xRec      the {@code XY} rectangle dimension in {@code X}.
	 * @param yRec      the {@code XY} rectangle dimension in {@code Y}.
	 */
	protected void foldX(short[] ordered, int xSizeZyl, int off, int xRec, int yRec) {
		int F12 = wav.getBorder(); // filter width / 2
		// One scratch row is reused for all rows. Its padding cells keep values from earlier rows,
		// so the wavelet itself must rewrite them.
		short[] tmp = new short[xRec + (F12 * 2)];

		// @formatter:off

		for (int y = 0; y < yRec; y++) {
			// Deinterleaves the rows at the given offset (L, H, L, H, ..., L, H).
			//
			for (int x = 0; x < xRec / 2; x++) {
				// Low half of the row goes to even slots and high half to odd slots, shifted by
				// the border so the wavelet has padding at both ends.
				tmp[F12 + x * 2] = ordered[off + x + (y * xSizeZyl)];
				tmp[F12 + x * 2 + 1] = ordered[off + x + (xRec / 2) + (y * xSizeZyl)];
			}
			// Folds the de-interleaved row and copy data back into the original row.
			//
			wav.fold(tmp);
			for (int x = 0; x < xRec; x++) {
				// Only the inner xRec samples are written back, so the padding never reaches the
				// buffer.
				ordered[off + x + (y * xSizeZyl)] = tmp[x + F12];
			}
		}

		// @formatter:on
	}

	/**
	 * Folds the given data along the Y axis.
	 *
	 * @param ordered   the <em>ordered</em> buffer, see method argument list.
	 * @param xSizeZyl  the buffer dimension in {@code X}.
	 * @param off       the buffer offset.
	 * @param xRec      the {@code XY} rectangle dimension in {@code X}.
	 * @param yRec      the {@code XY} rectangle dimension in {@code Y}.
	 */
	protected void foldY(short[] ordered, int xSizeZyl, int off, int xRec, int yRec) {
		int F12 = wav.getBorder(); // filter width / 2
		short[] tmp = new short[yRec + (F12 * 2)];

		// @formatter:off

		for (int x = 0; x < xRec; x++) {
			// Deinterleaves the columns at the given offset (L, H, L, H, ..., L, H).
			//
			for (int y = 0; y < yRec / 2; y++) {
				tmp[F12 + y * 2] = ordered[off + x + (y * xSizeZyl)];
				// The high half starts yRec / 2 rows down, so the stride is xSizeZyl per row, not
				// 1.
				tmp[F12 + y * 2 + 1] = ordered[off + x + ((y + yRec / 2) * xSizeZyl)];
			}
			// Folds the de-interleaved row and copy data back into the original row.
			//
			wav.fold(tmp);
			for (int y = 0; y < yRec; y++) {
				ordered[off + x + (y * xSizeZyl)] = tmp[y + F12];
			}
		}

		// @formatter:on
	}

	/**
	 * Folds the given data along the Z axis.
	 *
	 * @param ordered   the <em>ordered</em> buffer, see method argument list.
	 * @param xSizeZyl  the buffer dimension in {@code X}.
	 * @param xySizeZyl the buffer dimension in {@code Y × X}.
	 * @param off       the buffer offset.
	 * @param xRec      the {@code XY} rectangle dimension in {@code X}.
	 * @param yRec      the {@code XY} rectangle dimension in {@code Y}.
	 * @param zRec      the {@code XY} rectangle dimension in {@code Z}.
	 */
	protected void foldZ(short[] ordered, int xSizeZyl, int xySizeZyl,
			int off, int xRec, int yRec, int zRec) {
		int F12 = wav.getBorder(); // filter width / 2
		short[] tmp = new short[zRec + (F12 * 2)];

		// @formatter:off

		for (int y = 0; y < yRec; y++) {
			// Each (x, y) column through Z is folded on its own. The scratch array is shared, as
			// in foldX.
			for (int x = 0; x < xRec; x++) {
				// Deinterleaves the columns at the given offset (L, H, L, H, ..., L, H).
				//
				for (int z = 0; z < zRec / 2; z++) {
					tmp[F12 + z * 2] = ordered[off + x + (y * xSizeZyl) + (z * xySizeZyl)];
					// The high half starts zRec / 2 slices further on, so the stride is xySizeZyl
					// per slice.
					tmp[F12 + z * 2 + 1] = ordered[off + x + (y * xSizeZyl) + ((z + zRec / 2) * xySizeZyl)];
				}
				// Folds the de-interleaved row and copy data back into the original row.
				//
				wav.fold(tmp);
				for (int z = 0; z < zRec; z++) {
					ordered[off + x + (y * xSizeZyl) + (z * xySizeZyl)] = tmp[z + F12];
				}
			}
		}

		// @formatter:on
	}

	/**
	 * Copies and folds the tiles for debugging.
	 *
	 * @param ordered   the <em>ordered</em> buffer, see method argument list.
	 * @param xSizeZyl  the buffer dimension in {@code X}.
	 * @param ySizeZyl  the buffer dimension in {@code Y}.
	 * @param xTile     the tile dimension in {@code X}.
	 * @param yTile     the tile dimension in {@code Y}.
	 * @param zTile     the tile dimension in {@code Z}.
	 */
	public void debugFold(short[] ordered, int xSizeZyl, int ySizeZyl, int zSizeZyl,
			int xTile, int yTile, int zTile) {
		// L tile
		//
		debugFold(ordered, xSizeZyl, ySizeZyl, xTile, yTile, zTile, 0,
				yTile * xSizeZyl, 2 * xTile + 2 * yTile * xSizeZyl);
		// M tile 001
		//
		debugFold(ordered, xSizeZyl, ySizeZyl, xTile, yTile, zTile, 0,
				xTile, 3 * xTile);
		// Each call copies two tiles into a stacked pair at dst and folds it in Y. Overlapping
		// source and destination ranges are overwritten as the copies go.
		debugFold(ordered, xSizeZyl, ySizeZyl, xTile, yTile, zTile, 0,
				xTile + yTile * xSizeZyl, 3 * xTile + 2 * yTile * xSizeZyl);
		// H tile union
		//
		int zOff = zTile * xSizeZyl * ySizeZyl;
		// H tile 111
		//
		debugFold(ordered, xSizeZyl, ySizeZyl, xTile, yTile, zTile, 0,
				0 + zOff, 2 * xTile + 0 + zOff);
		// All H tiles sit zTile slices further on, at zOff.
		debugFold(ordered, xSizeZyl, ySizeZyl, xTile, yTile, zTile, 0,
				yTile * xSizeZyl + zOff, 2 * xTile + 2 * yTile * xSizeZyl + zOff);
		// H tile 001
		//
		debugFold(ordered, xSizeZyl, ySizeZyl, xTile, yTile, zTile, 0,
				xTile + zOff, 3 * xTile + zOff);
		// Offsets assume a buffer at least 4 * xTile wide and 2 * yTile tall. Smaller sizes
		// overrun the row or the array.
		debugFold(ordered, xSizeZyl, ySizeZyl, xTile, yTile, zTile, 0,
				xTile + yTile * xSizeZyl + zOff, 3 * xTile + 2 * yTile * xSizeZyl + zOff);
	}

	/**
	 * Fold from L ang H to LH.
	 *
	 * @param ordered   the <em>ordered</em> buffer, see method argument list.
	 * @param xSizeZyl  the buffer dimension in {@code X}.
	 * @param ySizeZyl  the buffer dimension in {@code Y}.
	 * @param xTile     the tile dimension in {@code X}.
	 * @param yTile     the tile dimension in {@code Y}.
	 * @param zTile     the tile dimension in {@code Z}.
	 * @param srcA      first tile.
	 * @param srcB      second tile.
	 * @param dst       result tile.
	 */
	protected void debugFold(short[] ordered, int xSizeZyl, int ySizeZyl,
			int xTile, int yTile, int zTile,
			int srcA, int srcB, int dst) {
		int xySizeZyl = xSizeZyl * ySizeZyl;
		debugCpy(ordered, xSizeZyl, xySizeZyl, xTile, yTile, zTile, srcA, dst);
		// The second tile is stacked yTile rows below the first, so the Y fold below sees a low
		// half followed by a high half.
		debugCpy(ordered, xSizeZyl, xySizeZyl, xTile, yTile, zTile, srcB, dst + yTile * xSizeZyl);
		for (int z = 0; z < zTile; z++) {
			// The fold spans 2 * yTile rows per slice, covering both stacked tiles.
			foldY(ordered, xSizeZyl, dst + z * xySizeZyl, xTile, 2 * yTile);
		}
	}

	/**
	 * Copies the data
	 *
	 * @param ordered   the <em>ordered</em> buffer, see method argument list.
	 * @param xSizeZyl  the buffer dimension in {@code X}.
	 * @param xySizeZyl the buffer dimension in {@code Y x X}.
	 * @param xTile     the tile dimension in {@code X}.
	 * @param yTile     the tile dimension in {@code Y}.
	 * @param zTile     the tile dimension in {@code Z}.
	 * @param src       the source tile offset.
	 * @param dst       the destination tile offset.
	 */
	protected void debugCpy(short[] ordered, int xSizeZyl, int xySizeZyl, int xTile, int yTile, int zTile,
			int src, int dst) {
		for (int z = 0; z < zTile; z++) {
			for (int y = 0; y < yTile; y++) {
				int d = dst + y * xSizeZyl + z * xySizeZyl;
				int s = src + y * xSizeZyl + z * xySizeZyl;
				// The copy is one row at a time because tile rows are not contiguous in the full
				// buffer.
				System.arraycopy(ordered, s, ordered, d, xTile);
			}
		}
	}

	/**
	 * Decomposes the given data.
	 *
	 * @param dataZyl   the pixel data, decomposed in place.
	 * @param xSizeZyl  the buffer dimension in {@code X}.
	 * @param ySizeZyl  the buffer dimension in {@code Y}.
	 * @param zSizeZyl  the buffer dimension in {@code Z}.
	 */
	public byte[] decompose(byte[] dataZyl, int xSizeZyl, int ySizeZyl, int zSizeZyl) {
		// Decomposes the data.
		//
		short[] tmp = new short[xSizeZyl * ySizeZyl * zSizeZyl];
		for (int i = 0; i < tmp.length; i++) {
			// Bytes are read as unsigned values from 0 to 255 before the transform.
			tmp[i] = (short)(dataZyl[i] & 0xFF);
		}
		// Level 1: X, Y and Z over the full volume. Each pass puts the low half first, so level 2
		// runs on the low corner only.
		decomposeX(tmp, xSizeZyl, ySizeZyl, xSizeZyl, ySizeZyl, zSizeZyl);
		decomposeY(tmp, xSizeZyl, ySizeZyl, xSizeZyl, ySizeZyl, zSizeZyl);
		decomposeZ(tmp, xSizeZyl, ySizeZyl, xSizeZyl, ySizeZyl, zSizeZyl);
		// Level 2 works on the half-size low corner. Odd sizes drop their last sample.
		decomposeX(tmp, xSizeZyl, ySizeZyl, xSizeZyl / 2, ySizeZyl / 2, zSizeZyl / 2);
		decomposeY(tmp, xSizeZyl, ySizeZyl, xSizeZyl / 2, ySizeZyl / 2, zSizeZyl / 2);
		decomposeZ(tmp, xSizeZyl, ySizeZyl, xSizeZyl / 2, ySizeZyl / 2, zSizeZyl / 2);
		// Converts the data back.
		//
		for (int i = 0; i < dataZyl.length; i++) {
			// Adds an offset of 127, then keeps the low 8 bits, so results outside -127..128 wrap
			// around.
			int data = tmp[i] + 127;
			dataZyl[i] = (byte)(data & 0xFF);
		}
		return dataZyl;
	}

	/**
	 * Decomposes the given data along the {@code X} axis.
	 *
	 * @param dat       the image data buffer.
	 * @param xSizeZyl  the buffer dimension along {@code X}.
	 * @param ySizeZyl  the buffer dimension along {@code Y}.
	 * @param xDim      the rectangle dimension along {@code X}.
	 * @param yDim      the rectangle dimension along {@code Y}.
	 * @param zDim      the rectangle dimension along {@code Z}.
	 */
	protected void decomposeX(short[] dat, int xSizeZyl, int ySizeZyl, int xDim, int yDim, int zDim) {
		// The scratch row is written in full before each copy-back, so reusing it across rows
		// carries no old values.
		short[] tmp = new short[xDim];

		// @formatter:off

		int h = xDim / 2;
		for (int z = 0; z < zDim; z++) {
			for (int y = 0; y < yDim; y++) {
				for (int x = 0; x < xDim; x += 2) {
					// xDim must be even, otherwise i + 1 reads past the rectangle.
					int i = x + (y * xSizeZyl) + (z * xSizeZyl * ySizeZyl);
					int a = dat[i];
					int b = dat[i + 1];
					// At the row end the missing right neighbour c is replaced by b. Example: a=4,
					// b=6 gives c=6 and high = 6 - (4 + 1) = 1.
					int c = (x < (xDim - 2) ? dat[i + 2] : b);

					// [0]   [1]     [2]   [3]     [0]   [1]      [2]       [3]
					// a   b   c     a   b   c     a   b    c      a   b     c
					// 0 1 a a a ... 0 1 a b b ... 0 1  a  b ... 0 0  a ... (a+c)/2

					tmp[x / 2] = (short)a;
					// High band = b minus the midpoint of a and c, where (c - a) / 2 truncates
					// toward zero. Example: a=10, b=13, c=14 gives 13 - 12 = 1.
					tmp[h + (x / 2)] = (short)(b - (a + (c - a) / 2));
				}
				// Copies data back into the original row.
				//
				for (int x = 0; x < xDim; x++) {
					dat[x + (y * xSizeZyl) + (z * xSizeZyl * ySizeZyl)] = tmp[x];
				}
			}
		}

		// @formatter:on
	}

	/**
	 * Decomposes the given data along the {@code Y} axis.
	 *
	 * @param dat       the image data buffer.
	 * @param xSizeZyl  the buffer dimension along {@code X}.
	 * @param ySizeZyl  the buffer dimension along {@code Y}.
	 * @param xDim      the rectangle dimension along {@code X}.
	 * @param yDim      the rectangle dimension along {@code Y}.
	 * @param zDim      the rectangle dimension along {@code Z}.
	 */
	protected void decomposeY(short[] dat, int xSizeZyl, int ySizeZyl, int xDim, int yDim, int zDim) {
		short[] tmp = new short[yDim];

		// @formatter:off

		int h = yDim / 2;
		for (int z = 0; z < zDim; z++) {
			for (int x = 0; x < xDim; x++) {
				for (int y = 0; y < yDim; y += 2) {
					int i = x + (y * xSizeZyl) + (z * xSizeZyl * ySizeZyl);
					int a = dat[i];
					int b = dat[i + xSizeZyl];
					// The last pair reuses b as its neighbour, the same edge rule as decomposeX.
					int c = (y < (yDim - 2) ? dat[i + 2 * xSizeZyl] : b);

					// [0]   [1]     [2]   [3]     [0]   [1]      [2]       [3]
					// a   b   c     a   b   c     a   b    c      a   b     c
					// 0 1 a a a ... 0 1 a b b ... 0 1  a  b ... 0 0  a ... (a+c)/2

					tmp[y / 2] = (short)a;
					// Same prediction as in X, with neighbours one and two rows down.
					tmp[h + (y / 2)] = (short)(b - (a + (c - a) / 2));
				}
				// Copies data back into the original row.
				//
				for (int y = 0; y < yDim; y++) {
					dat[x + (y * xSizeZyl) + (z * xSizeZyl * ySizeZyl)] = tmp[y];
				}
			}
		}

		// @formatter:on
	}

	/**
	 * Decomposes the given data along the {@code Z} axis.
	 *
	 * @param dat       the image data buffer.
	 * @param xSizeZyl  the buffer dimension along {@code X}.
	 * @param ySizeZyl  the buffer dimension along {@code Y}.
	 * @param xDim      the rectangle dimension along {@code X}.
	 * @param yDim      the rectangle dimension along {@code Y}.
	 * @param zDim      the rectangle dimension along {@code Z}.
	 */
	protected void decomposeZ(short[] dat, int xSizeZyl, int ySizeZyl, int xDim, int yDim, int zDim) {
		short[] tmp = new short[zDim];

		// @formatter:off

		int h = zDim / 2;
		for (int y = 0; y < yDim; y++) {
			for (int x = 0; x < xDim; x++) {
				for (int z = 0; z < zDim; z += 2) {
					int i = x + (y * xSizeZyl) + (z * xSizeZyl * ySizeZyl);
					int a = dat[i];
					int b = dat[i + xSizeZyl * ySizeZyl];
					// The last slice pair reuses b as its neighbour.
					int c = (z < (zDim - 2) ? dat[i + 2 * xSizeZyl * ySizeZyl] : b);

					// [0]   [1]     [2]   [3]     [0]   [1]      [2]       [3]
					// a   b   c     a   b   c     a   b    c      a   b     c
					// 0 1 a a a ... 0 1 a b b ... 0 1  a  b ... 0 0  a ... (a+c)/2

					tmp[z / 2] = (short)a;
					// Same prediction along Z, with a stride of one full slice.
					tmp[h + (z / 2)] = (short)(b - (a + (c - a) / 2));
				}
				// Copies data back into the original row.
				//
				for (int z = 0; z < zDim; z++) {
					dat[x + (y * xSizeZyl) + (z * xSizeZyl * ySizeZyl)] = tmp[z];
				}
			}
		}

		// @formatter:on
	}
}
