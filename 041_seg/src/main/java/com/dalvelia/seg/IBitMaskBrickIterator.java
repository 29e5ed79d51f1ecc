/*
 * Gets and sets bit bricks by index and single voxels by x, y, z, and walks the visible bricks and
 * indices with resettable positions.
 */
package com.dalvelia.seg;

public interface IBitMaskBrickIterator extends IMaskBrickIterator
{
	public void setBrick(int idx, IBitMaskBrick brick);
	public void setValue(int x, int y, int z, boolean v);
	public boolean getValue(int x, int y, int z);
	public IBitMaskBrick getBrick(int idx);
	public IBitMaskBrick nextVisibleBrick();
	public void resetVisibleBrick();
	public int nextVisibleIdx();
	public void resetVisibleIdx();
}
