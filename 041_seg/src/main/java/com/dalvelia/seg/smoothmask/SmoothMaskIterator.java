/*
 * Gives brick-level and voxel-level access to a SmoothMask's bricks array, reading and replacing
 * entries in place. It walks the non-empty bricks in index order through hasNextVisibleBrick
 * followed by nextVisibleBrick or nextVisibleBrickIdx.
 */
package com.dalvelia.seg.smoothmask;

import com.dalvelia.seg.IBitMaskBrick;
import com.dalvelia.seg.ISmoothMaskBrick;
import com.dalvelia.seg.ISmoothMaskBrickIterator;

public class SmoothMaskIterator implements ISmoothMaskBrickIterator {
	protected SmoothMask smoothMask;
	protected boolean delivered = true;
	protected int visibleIdx = 0;

	public SmoothMaskIterator(SmoothMask smoothMask) {
	        this.smoothMask = smoothMask;
	}

	public int size() {
		return smoothMask.bricks.length;
	}

	public ISmoothMaskBrick getBrick(int i) {
		return smoothMask.bricks[i];
	}

	public void setBrick(int i, ISmoothMaskBrick brick) {
		smoothMask.bricks[i] = brick;
	}
	
	/**
	 * Splits each coordinate into a brick and an offset; for example, x = 2*BrickSize + 5 gives
	 * brick 2 and offset 5. The byte is then tested with the brick's get rule.
	 */
	public boolean getValue(int x, int y, int z) {
		int xBrick = x / IBitMaskBrick.BrickSize;
		int yBrick = y / IBitMaskBrick.BrickSize;
		int zBrick = z / IBitMaskBrick.BrickSize;
		int bIdx = xBrick + (yBrick + zBrick*smoothMask.getYBricks()) * smoothMask.getXBricks();
		int xOff = x % IBitMaskBrick.BrickSize;
		int yOff = y % IBitMaskBrick.BrickSize;
		int zOff = z % IBitMaskBrick.BrickSize;
		int oIdx = xOff + (yOff + zOff*IBitMaskBrick.BrickSize) * IBitMaskBrick.BrickSize;
		
		boolean ret = false;
		ISmoothMaskBrick bmb = smoothMask.bricks[bIdx];
		ret = bmb.get(oIdx);
		
		return ret;
	}

	public int getXBricks() {
		return smoothMask.getXBricks();
	}

	public int getYBricks() {
		return smoothMask.getYBricks();
	}

	public int getZBricks() {
		return smoothMask.getZBricks();
	}

	/**
	 * Advances past type-0 bricks before checking the end, so this call must come before each next
	 * call for the skip to happen.
	 */
	public boolean hasNextVisibleBrick() {
		if (delivered) {
			// skip bricks of type 0 (empty)
			while (visibleIdx < smoothMask.bricks.length && smoothMask.bricks[visibleIdx].getType() == 0) {
				++visibleIdx;
			}
		}
		if (visibleIdx < smoothMask.bricks.length) {
			return true;
		}
		return false;
	}

	public int nextVisibleBrickIdx() {
		delivered = true;
		return visibleIdx++;
	}

	public ISmoothMaskBrick nextVisibleBrick() {
		delivered = true;
		return smoothMask.bricks[visibleIdx++];
	}
}
