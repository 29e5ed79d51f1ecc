package com.dalvelia.ui.sc;

public interface ITileLocationProvider {

	/**
	 * Returns the number of (prospective) tiles
	 * 
	 * @return number of tiles
	 */
	public int getTiles();
	
	/**
	 * Computes the pixel width of the tile with the specified index
	 * 
	 * @return width of the tile in pixel
	 */
	public double getTileWidth(int idx, int width);
	
	/**
	 * Computes the pixel height of the tile with the specified index
	 * 
	 * @return height of the tile in pixel
	 */
	public double getTileHeight(int idx, int height);
	
	/**
	 * Computes the x-coordinate of the left bound of the tile with the specified index
	 * 
	 * @return x-coordinate of the left bound of the tile
	 */
	public double getTileX(int idx, int width);
	
	/**
	 * Computes the y-coordinate of the top bound of the tile with the specified index
	 * 
	 * @return y-coordinate of  of the top bound of the tile
	 */
	public double getTileY(int idx, int height);
	
	/**
	 * Determines, if the location provider returns locations for display
	 * sets (<code>true</code>) or image boxes (<code>false</code>)
	 */
	public boolean isDsLevel();
	
	/**
	 * Gets the display set number, for which this location provider is valid.
	 * A value of <code>-1</code> identifies the location provider as generic
	 * (valid for all display sets).
	 * 
	 * @return number of the valid display set
	 */
	public int getDsNr();
}
