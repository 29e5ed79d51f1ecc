/*
 * Reports the brick grid dimensions and size, and walks visible brick indices with hasNext-style
 * calls.
 */
package com.dalvelia.seg;

public interface IMaskBrickIterator {
	
	public int getXBricks();
	public int getYBricks();
	public int getZBricks();
	public int size();
	
	public boolean hasNextVisibleBrick();
	public int nextVisibleBrickIdx();
}
