/*
 * Writes one decoded image row into a row of 512-pixel tiles.
 */
package com.dalvelia.data.nondicom.svs.tiff.decoder;

public abstract class Decoder {
	
	public static final int TileSize = 512;
	
	public abstract void decode(byte[][] rowTiles, int imgWi, int row);
	
}
