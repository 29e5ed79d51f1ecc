/*
 * Walks brick indices with hasNext and nextIdx and returns the brick at a given index.
 */
package com.dalvelia.seg;

public interface ILabelBrickIterator
{
	public int[] getIndexes();
	public boolean hasNext();
	public int nextIdx();
	public ILabelBrick getBrick(int idx);
}
