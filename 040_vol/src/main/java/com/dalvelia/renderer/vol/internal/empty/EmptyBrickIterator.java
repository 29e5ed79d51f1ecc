/*
 * Brick iterator for an EmptyVolume that reports geometry derived from the volume's dimensions but
 * holds no data. Availability and bricks are null, and values and min/max are 0.
 */
package com.dalvelia.renderer.vol.internal.empty;

import com.dalvelia.renderer.vol.IBrickIterator;

import java.util.BitSet;

/**
 * Empty implementation of the IBrickIterator.
 */
public class EmptyBrickIterator implements IBrickIterator {
	/**
	 * Fixed brick edge length used for the brick counts below.
	 */
	protected static final int BrickSize = 32;
	protected EmptyVolume vol;
	protected int xBricks;
	protected int yBricks;
	protected int zBricks;

	public EmptyBrickIterator(EmptyVolume vol) {
		this.vol = vol;

		// Ceiling division, so a partial brick still counts: (100 + 31) / 32 = 4 bricks for a size
		// of 100.
		xBricks = (vol.getXSize() + BrickSize - 1) / BrickSize;
		yBricks = (vol.getYSize() + BrickSize - 1) / BrickSize;
		zBricks = (vol.getZSize() + BrickSize - 1) / BrickSize;
	}

	@Override
	public int getXSize() {
		return vol.getXSize();
	}
	
	@Override
	public int getYSize() {
		return vol.getYSize();
	}
	
	@Override
	public int getZSize() {
		return vol.getZSize();
	}

	@Override
	public int getBrickSize() {
		return BrickSize;
	}
	
	@Override
	public int getXBricks() {
		return xBricks;
	}
	
	@Override
	public int getYBricks() {
		return yBricks;
	}
	
	@Override
	public int getZBricks() {
		return zBricks;
	}
	
	@Override
	public int getNBricks() {
		// For example 4 x 4 x 2 = 32 bricks. The count is reported even though getBrick returns
		// null for each one.
		return getXBricks()*getYBricks()*getZBricks();
	}
	
	@Override
	public BitSet getAvailability() {
		// Returns null rather than an empty BitSet, so callers must handle null.
		return null;
	}
	
	@Override
	public short[] getBrick(int index) {
		return null;
	}	
	@Override
	public int getMaxVal(int index) {
		return 0;
	}
	@Override
	public int getMinVal(int index) {
		return 0;
	}

	@Override
	public short getValue(int x, int y, int z) {
		return 0;
	}
}
