package com.dalvelia.data.nondicom.svs.tiff;

import com.dalvelia.data.nondicom.svs.tiff.decoder.JpegTables;

/** 
 * TiffPixelData for tiled TIFF files. 
 */
public class TiffPixelDataTile extends TiffPixelData{

	/** The tile buffers.*/
	protected byte[][] tiles;
	
	/**
	 * @param wi the image width
	 * @param hi the image height
	 * @param c the TIFF compression code
	 * @param tbl (optional) the JpegTables for decompression (only for compression type=JPEG)
	 * @param tw the tile width
	 * @param th the tile height
	 * @param tn the number of tiles
	 */
	public TiffPixelDataTile(int wi, int hi, int c, JpegTables tbl, int tw, int th, int tn) {
		super(wi, hi, c, tbl);
		tileWi = tw;
		tileHi = th;
		// The slots stay null until filled through setTile.
		tiles = new byte[tn][];
		// Ceiling division: wi=1000 with tw=256 gives 4 columns.
		tileCo = wi / tw;
		if(((double) wi / tileWi) - tileCo > 0) tileCo ++;
	}

	public void setTile(int tileIdx, byte[] data) {
		tiles[tileIdx] = data;
	}
	
	@Override
	public byte[] getData(int idx) {
		return tiles[idx];
	}

	public String toString() {
		return "TILE ("+tiles.length+") w="+tileWi+" h="+tileHi;
	}	
	
}
