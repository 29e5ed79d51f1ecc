/*
 * Gets and sets smooth bricks by index, walks the visible bricks, and reads a voxel at x, y, z as
 * a boolean.
 */
package com.dalvelia.seg;

public interface ISmoothMaskBrickIterator extends IMaskBrickIterator
{
	public void setBrick(int idx, ISmoothMaskBrick brick);
	public ISmoothMaskBrick getBrick(int idx);
	public ISmoothMaskBrick nextVisibleBrick();
	public boolean getValue(int x, int y, int z);
}
