/*
 * Copies one row at a time from a decoded three-byte-per-pixel image into row tiles, moving
 * through the image from top to bottom.
 */
package com.dalvelia.data.nondicom.svs.tiff.decoder;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/**
 * Copies the pixels of an already decoded image into the row tiles
 *
 */

public class ImageIODecoder extends Decoder {

	protected byte[] pixels;
	/**
	 * This counter advances on every call, whatever row is passed, so rows must be requested in
	 * image order.
	 */
	protected int pixRow;
	
	public ImageIODecoder(BufferedImage bImg) {
		this.pixels = ((DataBufferByte) bImg.getRaster().getDataBuffer()).getData();
		this.pixRow = 0;
	}
	
	public void decode(byte[][] rowTiles, int imgWi, int row) {
		for (int c=0;c<3*imgWi;c++){
			// Example: with imgWi 1000 and c 1600, the byte goes to tile 1 at offset 64 + (row %
			// 512) * 1536.
			rowTiles[c/(Decoder.TileSize*3)][c%(Decoder.TileSize*3) + (row%Decoder.TileSize) * Decoder.TileSize*3] = pixels[c + pixRow*3*imgWi];
		}
		pixRow++;
	}
}
