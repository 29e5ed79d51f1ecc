package com.dalvelia.ui.sc;

import com.dalvelia.ui.WidgetDescr;

/**
 * Lays out a regular horDim x verDim grid of image boxes, filled row by row.
 */
public class IbxTileLocationProvider implements ITileLocationProvider {

	protected int horDim, verDim, dsNr;
	protected double containerX1, containerY1, containerX2, containerY2;

	public IbxTileLocationProvider(WidgetDescr descr, int dsNr) {
	
		containerX1 = Double.parseDouble((String) descr.get("fromX"));
		containerY1 = Double.parseDouble((String) descr.get("fromY"));
		containerX2 = Double.parseDouble((String) descr.get("toX"));
		containerY2 = Double.parseDouble((String) descr.get("toY"));
		
		// horDim and verDim must be stored as Integer values; zero makes every tile method divide
		// by zero.
		horDim = (Integer) descr.get("horDim");
		verDim = (Integer) descr.get("verDim");
		this.dsNr = dsNr;
	}
	
	/**
	 * @see com.dalvelia.ui.sc.ITileLocationProvider#getTiles()
	 */
	public int getTiles() {
		return (horDim * verDim);
	}
	
	/**
	 * @see com.dalvelia.ui.sc.ITileLocationProvider#getTileWidth(int, int)
	 */
	public double getTileWidth(int idx, int width) {
		
		// Integer division, so remainders are dropped: width 1001 with horDim 2 gives 500.
		return (width / horDim);
	}
	
	/**
	 * @see com.dalvelia.ui.sc.ITileLocationProvider#getTileHeight(int, int)
	 */
	public double getTileHeight(int idx, int height) {
		
		return (height / verDim);
	}
	
	/**
	 * @see com.dalvelia.ui.sc.ITileLocationProvider#getTileX(int, int)
	 */
	public double getTileX(int idx, int width) {
		
		// Row-major order: with horDim 3, index 4 is column 1, row 1.
		int x = idx % horDim;
		
		return (x * (width / horDim));
	}
	
	/**
	 * @see com.dalvelia.ui.sc.ITileLocationProvider#getTileY(int, int)
	 */
	public double getTileY(int idx, int height) {
		
		int y = idx / horDim;
		
		// Offsets use the truncated tile height, so the grid may not reach the full height.
		return (y * (height / verDim));
	}
	
	/**
	 * @see com.dalvelia.ui.sc.ITileLocationProvider#isDsLevel()
	 */
	public boolean isDsLevel() {
		
		return false;
	}

	/**
	 * @see com.dalvelia.ui.sc.ITileLocationProvider#getDsNr()
	 */
	public int getDsNr() {
		
		return dsNr;
	}
	
	/**
	 * Gets the horizontal dimension (e.g. 2x2 - horizontal dimension = 2)
	 * 
	 * @return horizontal dimension of the tiles
	 */
	public int getHorDim() {
		
		return horDim;
	}
	
	/**
	 * Gets the vertical dimension (e.g. 2x2 - vertical dimension = 2)
	 * 
	 * @return vertical dimension of the tiles
	 */
	public int getVerDim() {
		
		return verDim;
	}
	
	/**
	 * Gets the x-coordinate of the left bound of the tile container (defines the tiling area)
	 * 
	 * @return x-coordinate of the left bound of the tile container
	 */
	public double getContainerX1() {
		
		return containerX1;
	}
	
	/**
	 * Gets the y-coordinate of the top bound of the tile container (defines the tiling area)
	 * 
	 * @return y-coordinate of the top bound of the tile container
	 */
	public double getContainerY1() {
		
		return containerY1;
	}
	
	/**
	 * Gets the x-coordinate of the right bound of the tile container (defines the tiling area)
	 * 
	 * @return x-coordinate of the right bound of the tile container
	 */
	public double getContainerX2() {
		
		return containerX2;
	}
	
	/**
	 * Gets the y-coordinate of the bottom bound of the tile container (defines the tiling area)
	 * 
	 * @return y-coordinate of the bottom bound of the tile container
	 */
	public double getContainerY2() {
		
		return containerY2;
	}
}
